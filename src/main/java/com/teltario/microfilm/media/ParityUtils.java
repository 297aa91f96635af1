/*
 * Returns whether an int is odd, negative values included.
 */
package com.teltario.microfilm.media;

public class ParityUtils
{
	public static boolean isOdd(int num)
	{
		return num % 2 != 0;
	}
}
