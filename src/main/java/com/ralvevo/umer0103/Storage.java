package com.ralvevo.umer0103;

import android.os.Environment;

public final class Storage
{
	/**
	 * True when external storage is mounted and can be written.
	 */
	public static boolean isAvailable()
	{
		// Read-only storage reports MEDIA_MOUNTED_READ_ONLY, so it counts as not available.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
