// Stands in for the AnyLink runtime's context of a message that an adapter handles.
package com.renmeno.anylink.adapter.framework;

import com.renmeno.anylink.sqm.message.MessageContext;

public class AdapterMessageContext {

	public BizTx bizTx;
	private final MessageContext messageContext;

	public AdapterMessageContext(BizTx bizTx, MessageContext messageContext) {
		this.bizTx = bizTx;
		this.messageContext = messageContext;
	}

	public MessageContext getMessageContext() {
		return messageContext;
	}

}
