// Stands in for the tracing agent's log: one line each on standard output.
package valvadex.agent;

public class Logger {

	public static void println(String message) {
		System.out.println(message);
	}

	public static void println(String id, String message) {
		System.out.println("[" + id + "] " + message);
	}

}
