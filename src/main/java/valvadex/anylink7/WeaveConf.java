package valvadex.anylink7;

/**
 * The plug-in's settings. debug_anylink7_enabled turns on the debug log of SharedThreadAdapter; it
 * is read from the system property of the same name and is off when that is unset.
 */
public class WeaveConf {

	/**
	 * Only a property value equal to "true", ignoring case, turns this on.
	 */
	public static boolean debug_anylink7_enabled = Boolean.getBoolean("debug_anylink7_enabled");

}
