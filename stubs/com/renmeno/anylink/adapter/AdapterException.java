// Stands in for the AnyLink runtime's adapter error.
package com.renmeno.anylink.adapter;

public class AdapterException extends RuntimeException {

	public AdapterException(String message) {
		super(message);
	}

}
