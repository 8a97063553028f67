// Stands in for the AnyLink runtime's message context that holds the received message.
package com.renmeno.anylink.sqm.message;

import java.util.Map;

import com.renmeno.anylink.mq.Message;

public class MessageContextImpl implements MessageContext {

	private final Message rm;
	private final Map<String, String> messageHeaders;
	private final String startBizTxId;
	private final String startBizTxCode;
	private final String startBizTxName;

	public MessageContextImpl(Message rm, Map<String, String> messageHeaders, String startBizTxId, String startBizTxCode, String startBizTxName) {
		this.rm = rm;
		this.messageHeaders = messageHeaders;
		this.startBizTxId = startBizTxId;
		this.startBizTxCode = startBizTxCode;
		this.startBizTxName = startBizTxName;
	}

	public Message getRm() {
		return rm;
	}

	public Map<String, String> getMessageHeaders() {
		return messageHeaders;
	}

	public String getStartBizTxId() {
		return startBizTxId;
	}

	public String getStartBizTxCode() {
		return startBizTxCode;
	}

	public String getStartBizTxName() {
		return startBizTxName;
	}

}
