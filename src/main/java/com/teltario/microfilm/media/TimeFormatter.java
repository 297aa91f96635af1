/*
 * Formats a millisecond duration as a zero-padded "mm:ss" label. Minutes are not capped, so
 * 6,000,000 ms gives "100:00".
 */
package com.teltario.microfilm.media;

public class TimeFormatter
{
	public static String formatTime(int millis)
	{
		String label = "";
		// Rounds to the nearest whole second: 1,500 ms gives 2 seconds, and 65,400 ms gives 65
		// seconds, shown as "01:05".
		int timeInseconds = Math.round((float)millis / 1000);
		if (timeInseconds >= 60)
		{
			label += "";

			if (timeInseconds / 60 < 10)
			{
				label += "0";
			}
			label += String.valueOf(timeInseconds / 60) + ":";

			if (timeInseconds % 60 >= 10)
			{
				label += String.valueOf(timeInseconds % 60);
			}
			else
			{
				label += "0";
				label += String.valueOf(timeInseconds % 60);
			}
		}
		else
		{
			label += "" + "00:";
			if (timeInseconds % 60 >= 10)
			{
				label += String.valueOf(timeInseconds % 60);
			}
			else
			{
				label += "0";
				label += String.valueOf(timeInseconds % 60);
			}
		}
		return label;
	}

}
