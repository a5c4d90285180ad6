package com.ralvevo.umer0103;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache list registered under EXTRA_FILENAME to that file in the app's files.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * The saver uses 1 and the updater uses 2, so their foreground notifications stay separate.
	 */
	private final int notificationId;

	public AudioCacheSaver()
	{
		this("AudioCacheSaver", 1);
	}

	protected AudioCacheSaver(String name, int notificationId)
	{
		super(name);
		this.notificationId = notificationId;
	}

	@Override // android.app.IntentService
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it has to go to the foreground.
		startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes the cache list to the app's file.
	 */
	protected void save(String filename, AudioCacheMap cache) throws IOException
	{
		// MODE_PRIVATE truncates the file, so the whole list is rewritten each time.
		try (OutputStream out = openFileOutput(filename, MODE_PRIVATE))
		{
			cache.write(out);
		}
	}

	@Override // android.app.IntentService
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// A list that is not registered under the name is reported as ERROR and its file is left
		// untouched.
		if (cache != null)
		{
			try
			{
				save(filename, cache);
				result = "SAVED";
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(intent));
	}
}
