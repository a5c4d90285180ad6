package com.ralvevo.umer0103;

/**
 * Implemented by AudioCacheService. Listeners are told of each status change of a cached item.
 */
public interface AudioCacheInterface
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this only when the status actually changes.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
