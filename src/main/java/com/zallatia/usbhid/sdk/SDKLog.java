/*
 * A process-wide log kept in static state. Every i and e call goes to logcat. write also copies a
 * timestamped line to the file, but only when open has created that file and
 * setEnableVerbose(true) has been called, so both steps are needed for lines to reach it.
 */
package com.zallatia.usbhid.sdk;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's log: every message goes to android.util.Log, and while verbose is on it is also
 * appended to the open log file.
 */
public final class SDKLog
{
	private static boolean enableVerbose = false;
	private static PrintWriter logFile = null;

	public static synchronized void open(File dir, String prefix)
	{
		// Closing the current file first means a second open switches to a new file instead of
		// leaving the old one open.
		close();
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		try
		{
			// The name is stamped to the second and the file opens in append mode, so two opens
			// within the same second share one file. If opening fails, logFile stays null and
			// lines go to logcat only.
			logFile = new PrintWriter(new FileWriter(new File(dir, prefix + stamp + ".txt"), true));
		}
		catch (IOException e)
		{
			Log.e("SDKLog", "Cannot open a log file in " + dir + ": " + e.getMessage());
		}
	}

	public static synchronized void close()
	{
		if (logFile != null)
		{
			logFile.close();
			logFile = null;
		}
	}

	public static void setEnableVerbose(boolean enable)
	{
		enableVerbose = enable;
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
		write(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
		write(tag, msg);
	}

	private static synchronized void write(String tag, String msg)
	{
		if (enableVerbose && logFile != null)
		{
			String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
			logFile.println(time + " " + tag + ": " + msg);
			// Each line is flushed, so the file holds every line written so far even if close is
			// never called.
			logFile.flush();
		}
	}

	/**
	 * Deletes the files in dir whose names start with prefix and returns how many.
	 */
	public static int deleteLogs(File dir, String prefix)
	{
		int count = 0;
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				// Directories are skipped, and a file whose delete fails is not counted.
				if (f.isFile() && f.getName().startsWith(prefix) && f.delete())
				{
					count++;
				}
			}
		}
		return count;
	}
}
