// Stands in for the tracing agent's record of an HTTP call in progress.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {

	public final TraceContext ctx;
	public final HttpCallSpec spec;

	public HttpcContext(TraceContext ctx, HttpCallSpec spec) {
		this.ctx = ctx;
		this.spec = spec;
	}

}
