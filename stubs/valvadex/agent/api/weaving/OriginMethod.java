// Stands in for the tracing agent's weaving: call() runs the body of the wrapped method that the host handed in.
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

public class OriginMethod {

	private static final ThreadLocal<Supplier<Object>> next = new ThreadLocal<Supplier<Object>>();

	/** Hands in the body of the wrapped method for the next woven call on this thread. */
	public static void setNext(Supplier<Object> body) {
		next.set(body);
	}

	/** Takes the body off before running it, so that a woven call inside it can be handed its own. */
	public static Object call() {
		Supplier<Object> body = next.get();
		next.remove();
		return body.get();
	}

	public static Object callException() {
		return call();
	}

}
