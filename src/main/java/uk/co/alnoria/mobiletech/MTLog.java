/*
 * Static wrappers that send debug and error lines to Android's Log.
 */
package uk.co.alnoria.mobiletech;

import android.util.Log;

public class MTLog
{
	public static void Debug(String tag, String message)
	{
		Log.d(tag, message);
	}

	public static void Error(String tag, String message)
	{
		Log.e(tag, message);
	}
}
