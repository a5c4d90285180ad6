package com.ralvevo.umer0103;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that belongs to another cache list than the open one. In the
 * list AUDIO_CACHE_FILENAME (the one registered with putCache, else read from its file) KEY is
 * marked cached with the file PATH, and the list is saved. It goes to the foreground as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", 2);
	}

	@Override // AudioCacheSaver
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
		String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
		String result = "SAVED";
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// An unregistered list is read, changed and saved without being registered. A missing
			// file ends as ERROR, because FileNotFoundException is an IOException.
			if (cache == null)
				cache = AudioCacheLoader.read(this, filename);

			// A key the list lacks is added, and adding it can evict the eldest item.
			cache.setFileName(key, AudioCacheService.fileNameOf(path));
			cache.setCached(key, true);
			// The status is set last, so a status listener already sees the file name and the
			// cached flag.
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);

			save(filename, cache);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			result = "ERROR";
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(intent));
	}
}
