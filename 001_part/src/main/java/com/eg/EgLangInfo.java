package com.eg;

/**
 * EgLangInfo.java
 *
 * Reads numbers written with either '.' or ',' as the decimal mark.
 */

public class EgLangInfo
{
	/**
	 * Returns the number in the text, for example 12.5 for "12,5", or -1 when it is no number.
	 */
	public static double getDoubleValue(String text)
	{
		try
		{
			return Double.parseDouble(text.trim().replace(',', '.'));
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
