// Stands in for the AnyLink runtime's business transaction, which holds the received message.
package com.renmeno.anylink.adapter.framework;

public class BizTx {

	private final Object message;

	public BizTx(Object message) {
		this.message = message;
	}

	public Object getMessage() {
		return message;
	}

}
