// Stands in for the tracing agent's transaction API: it keeps the ended transactions in memory.
package valvadex.agent.api.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {

	private static final AtomicLong ids = new AtomicLong();

	/** The ended transactions, oldest first. */
	public static final List<TraceContext> ended = new CopyOnWriteArrayList<TraceContext>();

	public static TraceContext startTx(String name) {
		TraceContext ctx = new TraceContext(name);
		ctx.txid = ids.incrementAndGet();
		ctx.mtid = ids.incrementAndGet();
		TraceContextManager.setLocalContext(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable error) {
		TraceContextManager.setLocalContext(null);
		ctx.error = error;
		ended.add(ctx);
		Logger.println("TxTrace", "end " + ctx);
	}

}
