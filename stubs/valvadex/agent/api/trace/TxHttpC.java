// Stands in for the tracing agent's HTTP-call API: it records each call under the current transaction.
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {

	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new HttpcContext(ctx, spec);
	}

	public static void endHttpCall(HttpcContext h, int status, String message, Throwable error) {
		h.ctx.httpCalls.add(h.spec);
		Logger.println("TxHttpC", "end txid=" + h.ctx.txid + " " + h.spec + " status=" + status + " error=" + error);
	}

}
