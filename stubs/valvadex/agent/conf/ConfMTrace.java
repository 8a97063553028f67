// Stands in for the tracing agent's multi-trace settings.
package valvadex.agent.conf;

public class ConfMTrace {

	public static String _trace_mtrace_poid_key = "x-mtrace-poid";
	public static String _trace_mtrace_spec_key1 = "x-mtrace-spec";
	public static String _trace_mtrace_caller_key = "x-mtrace-caller";
	public static boolean stat_mtrace_enabled = true;
	public static boolean mtid_mtrace_enabled = true;

}
