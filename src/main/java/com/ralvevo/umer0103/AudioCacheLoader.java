package com.ralvevo.umer0103;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache list in the app's file EXTRA_FILENAME and registers it with
 * AudioCacheService.putCache. Each broadcast hands back the request's extras, MERGE_AND_DELETE
 * among them.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/**
	 * Reads the cache list in the app's file; FileNotFoundException when it is missing.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		// The capacity applies while reading. A file with more lines than the capacity keeps only
		// its last ones, and evicted cached items have their files deleted.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
		try (InputStream in = context.openFileInput(filename))
		{
			cache.read(in);
		}
		return cache;
	}

	@Override // android.app.IntentService
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try
		{
			// putCache is not reached when read throws.
			AudioCacheService.putCache(filename, read(this, filename));
		}
		catch (FileNotFoundException ex)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			result = "ERROR";
		}

		// The action ends in LOADED, FILE_NOT_FOUND or ERROR.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(intent));
	}
}
