// Stands in for the tracing agent's transaction context.
package valvadex.agent.trace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.api.trace.HttpCallSpec;

public class TraceContext {

	private static final AtomicLong callerStepIds = new AtomicLong();

	private final String name;
	public long txid;
	public long mtid;
	public long mcaller_txid;
	/** Set when the transaction ends. */
	public Throwable error;
	public final List<HttpCallSpec> httpCalls = new CopyOnWriteArrayList<HttpCallSpec>();

	public TraceContext(String name) {
		this.name = name;
	}

	public static String transferPOID() {
		return "pid-" + ProcessHandle.current().pid();
	}

	public String transferSPEC_URL1() {
		return name;
	}

	public static long getNextCallerStepId() {
		return callerStepIds.incrementAndGet();
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	public String toString() {
		return "tx name=" + name + " txid=" + txid + " mtid=" + mtid + " mcaller_txid=" + mcaller_txid + " error=" + error;
	}

}
