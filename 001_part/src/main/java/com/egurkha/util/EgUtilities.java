package com.egurkha.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * EgUtilities.java
 *
 * Runs commands for the tests.
 */

public class EgUtilities
{
	public static EgUtilities createInstance()
	{
		return new EgUtilities();
	}

	/**
	 * Runs the command and waits for it. Element 0 holds the lines of its standard output,
	 * element 1 those of its standard error. Returns null when the command can't be started.
	 */
	public ArrayList getExecOutputLines(String cmd)
	{
		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(cmd);
		}
		catch (Exception e)
		{
			return null;
		}
		final ArrayList errLines = new ArrayList();
		final BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		// stderr is drained beside stdout, so a full pipe can't stop the command.
		Thread errReader = new Thread()
		{
			public void run()
			{
				readLines(err, errLines);
			}
		};
		errReader.start();
		ArrayList outLines = new ArrayList();
		readLines(new BufferedReader(new InputStreamReader(p.getInputStream())), outLines);
		try
		{
			errReader.join();
			p.waitFor();
		}
		catch (InterruptedException e)
		{
		}
		ArrayList result = new ArrayList();
		result.add(outLines);
		result.add(errLines);
		return result;
	}

	private static void readLines(BufferedReader br, ArrayList lines)
	{
		try
		{
			String line;
			while ((line = br.readLine()) != null)
				lines.add(line);
			br.close();
		}
		catch (Exception e)
		{
		}
	}
}
