import java.util.Enumeration;
import java.util.Hashtable;

/**
 * EgTest.java
 *
 * Base of the agent tests. Reads the options common to all tests, holds the rows of a run and
 * publishes them. Standalone, publishing prints each row on standard output.
 */

abstract class EgTest
{
	protected String targetHost = null;
	protected String siteName = null;
	/**
	 * A row key is siteName + siteAndInfoSeparator + infoFieldSeparator + the row's title.
	 */
	protected static final String siteAndInfoSeparator = ":";
	protected static final String infoFieldSeparator = "#";
	protected int numOutputFields = 0;
	protected boolean cacheTestResults = false;
	protected long minMeasurePeriod = 5*60*1000;  // 5 min, in milliseconds
	protected boolean meAgentless = false;
	protected boolean isContainerApp = false;
	protected boolean isDynamicInfoTest = false;
	protected boolean isPassive = false;
	protected String errorMsg = null;

	/**
	 * Rows of the current run: info key to its numOutputFields values.
	 */
	protected Hashtable resultSets = new Hashtable();

	public EgTest(String [] args)
	{
		// Same rule as the tests' own options: True, Yes or Y (any case) sets a flag.
		for(int m=0; m<args.length; m++)
		{
			if (m+1 >= args.length)
				break;
			String temp = args[m+1].trim();
			boolean flag = temp.equalsIgnoreCase("True") || temp.equalsIgnoreCase("Yes") || temp.equalsIgnoreCase("Y");
			if (args[m].equalsIgnoreCase("-host"))
			{
				targetHost = temp;
				siteName = temp;
			}
			else if (args[m].equalsIgnoreCase("-cache_test_results"))
				cacheTestResults = flag;
			else if (args[m].equalsIgnoreCase("-agentless"))
				meAgentless = flag;
			else if (args[m].equalsIgnoreCase("-container_app"))
				isContainerApp = flag;
		}
	}

	public abstract boolean executeTest();

	public abstract void stopTest();

	/**
	 * Starts a run: the last run's rows and error are dropped.
	 */
	protected void initTest()
	{
		resultSets.clear();
		errorMsg = null;
	}

	protected void addValueToResultSet(String info, int index, double value)
	{
		double [] values = (double []) resultSets.get(info);
		if (values == null)
		{
			values = new double[numOutputFields];
			resultSets.put(info, values);
		}
		values[index] = value;
	}

	/**
	 * Publishes the run: a line per row, its key then its values in index order.
	 */
	protected void updateAllResultSets()
	{
		Enumeration e = resultSets.keys();
		while (e.hasMoreElements())
		{
			String info = (String) e.nextElement();
			double [] values = (double []) resultSets.get(info);
			StringBuffer line = new StringBuffer(info);
			for (int i = 0; i < values.length; i++)
				line.append(" ").append(values[i]);
			System.out.println(line);
		}
		if (errorMsg != null)
			System.out.println("Error: " + errorMsg);
		if (isPassive)
			System.out.println("Passive test: nothing is measured on this host");
	}
}
