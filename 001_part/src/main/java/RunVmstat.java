import com.egurkha.util.EgUtilities;

import java.util.ArrayList;

/**
 * RunVmstat.java
 *
 * Runs "vmstat <period> <repeat>" with the values the last instance was created with.
 */

class RunVmstat
{
	private static int repeat;
	private static int period;

	public RunVmstat(int repeat, int period)
	{
		RunVmstat.repeat = repeat;
		RunVmstat.period = period;
	}

	/**
	 * Returns what EgUtilities.getExecOutputLines returns: stdout and stderr lines, or null.
	 */
	public static ArrayList runCmd()
	{
		return EgUtilities.createInstance().getExecOutputLines("vmstat " + period + " " + repeat);
	}
}
