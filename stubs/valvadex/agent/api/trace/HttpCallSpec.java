// Stands in for the tracing agent's description of an outgoing HTTP call.
package valvadex.agent.api.trace;

public class HttpCallSpec {

	public String url;
	public String host;
	public int port;
	public String driver;

	public String toString() {
		return "url=" + url + " host=" + host + " port=" + port + " driver=" + driver;
	}

}
