// Stands in for the AnyLink runtime's message context: headers and the business transaction that started it.
package com.renmeno.anylink.sqm.message;

import java.util.Map;

public interface MessageContext {

	/** The same live map each time. */
	Map<String, String> getMessageHeaders();

	String getStartBizTxId();

	String getStartBizTxCode();

	String getStartBizTxName();

}
