/*
 * Static helpers used across the SDK: bytes to hex text and back, an XOR check byte over a frame,
 * and a folder for files, chosen as mounted external storage with the app's private files folder
 * as the fallback.
 */
package com.zallatia.usbhid.sdk;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class Common
{
	/**
	 * Two hex digits a byte, no separators.
	 */
	public static String getHexStringFromBytes(byte[] bytes, int length)
	{
		StringBuilder sb = new StringBuilder();
		// Only the first length bytes are formatted, so a longer buffer can be passed; a length
		// past the array's end throws.
		for (int i = 0; i < length; i++)
		{
			// The mask keeps the value non-negative, so 0xFF prints as FF, not as a sign-extended
			// FFFFFFFF.
			sb.append(String.format("%02X", bytes[i] & 0xff));
		}
		return sb.toString();
	}

	public static byte[] getBytesFromHexString(String hex)
	{
		// An odd-length string drops its last digit, and a pair that is not hex throws
		// NumberFormatException.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return ret;
	}

	/**
	 * The XOR of all the bytes.
	 */
	public static byte getLRC(byte[] bytes)
	{
		byte ret = 0;
		for (byte b : bytes)
		{
			// Example: 02^53^23^01^30^03 runs 51, 72, 73, 43 and ends at 40.
			ret ^= b;
		}
		return ret;
	}

	/**
	 * The external storage root when one is mounted, else the app's own files folder.
	 */
	public static File getDir_externalOrSandbox(Context context)
	{
		String root = getSDRootFilePath();
		return root != null ? new File(root) : context.getFilesDir();
	}

	/**
	 * The external storage root's path, or null when none is mounted.
	 */
	public static String getSDRootFilePath()
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}
}
