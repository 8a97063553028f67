// Stands in for the AnyLink runtime's queued message.
package com.renmeno.anylink.mq;

public class Message {

	private final String messageId;
	private final String messageKey;
	private final byte[] originalMessage;

	public Message(String messageId, String messageKey, byte[] originalMessage) {
		this.messageId = messageId;
		this.messageKey = messageKey;
		this.originalMessage = originalMessage;
	}

	public byte[] getOriginalMessage() {
		return originalMessage;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getMessageKey() {
		return messageKey;
	}

}
