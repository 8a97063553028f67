// Stands in for the AnyLink runtime's connection to an endpoint.
package com.renmeno.anylink.adapter.framework.endpoint;

public class EndpointConnection {

	private final String url;
	private final String requestIp;
	private final int requestPort;

	public EndpointConnection(String url, String requestIp, int requestPort) {
		this.url = url;
		this.requestIp = requestIp;
		this.requestPort = requestPort;
	}

	public String getUrl() {
		return url;
	}

	public String getRequestIp() {
		return requestIp;
	}

	public int getRequestPort() {
		return requestPort;
	}

}
