package com.ralvevo.umer0103;

/**
 * One audio item of a cache list: the file it is kept in, its size, its status and whether its file
 * has been downloaded.
 */
public class CacheItem
{
	public enum Status
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String fileName = "";
	public int size;
	public Status status = Status.READY;
	/**
	 * When an item is evicted from an AudioCacheMap, its file is deleted only if this is true.
	 */
	public boolean cached;

	/**
	 * An item that is not in the cache.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
