/**
 * EgAgentCommon.java
 *
 * Facts about the system the agent runs on.
 */

class EgAgentCommon
{
	public static final boolean isOsf1 = System.getProperty("os.name").equalsIgnoreCase("OSF1");
	public static final boolean isFreeBsd = System.getProperty("os.name").equalsIgnoreCase("FreeBSD");
}
