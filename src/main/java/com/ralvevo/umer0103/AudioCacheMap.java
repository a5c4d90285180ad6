/*
 * Holds one cache list in a LinkedHashMap kept in insertion order and trimmed to a fixed capacity.
 * Each put that takes the size past the capacity removes the eldest entry; for a cached item it
 * also deletes that item's file and tells the delete listener. Setters create an item on first
 * use, so any setter can add an entry and with it cause an eviction. Public members lock on the
 * map, so listeners run while the lock is held. write and read share the five-field tab format,
 * and neither closes the stream it is given.
 */
package com.ralvevo.umer0103;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache list keyed by their source URI, eldest first. Past the capacity the eldest
 * item is dropped, and its file deleted when it was cached. Saved as plain text, one item a line:
 * key, file name, size, status and cached, separated by tabs.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * Built with capacity 0, so any entry put into it is removed as soon as it is added, and the
	 * map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public AudioCacheInterface.StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>()
		{
			@Override // java.util.LinkedHashMap
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Called after every put. With capacity 3, the fourth distinct key makes size() 4
				// and drops the first key inserted. Order is by insertion, so reading an item does
				// not keep it.
				if (size() <= capacity)
					return false;

				if (eldest.getValue().cached)
				{
					// The eldest entry is still in the map here, so getPath finds its file name.
					// An item with no file name gives "", and deleting that path reports success
					// false.
					String path = getPath(eldest.getKey());
					boolean success = new File(path).delete();
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null)
						listener.onDeleted(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}

	/**
	 * Returns the existing item or puts a new default one; that put can evict the eldest entry
	 * before this returns.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changeStatus(String key, CacheItem item, CacheItem.Status status)
	{
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}

	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		changeStatus(key, item(key), status);
	}

	public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		CacheItem item = item(key);
		item.size = size;
		changeStatus(key, item, status);
	}

	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	public synchronized void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key yields a fresh default item rather than null, and nothing is added to the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getFileName(String key)
	{
		return getItem(key).fileName;
	}

	/**
	 * The item's file in getDirectory(), or "" when it has no file name.
	 */
	public synchronized String getPath(String key)
	{
		String fileName = getFileName(key);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	/**
	 * The URI's last segment, numbered ("song-1.mp3") when a file of that name is already in the
	 * directory, so a new download never writes over another file.
	 */
	public String createFileName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";

		// dot > 0 keeps a name such as ".mp3" whole as the base, with no extension.
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// Base and extension are fixed before the loop. With song.mp3 and song-1.mp3 present, the
		// result is song-2.mp3, not song-1-2.mp3.
		for (int i = 1; new File(getDirectory(), name).exists(); i++)
			name = base + "-" + i + extension;

		return name;
	}

	/**
	 * Takes in the other map's items that this one lacks.
	 */
	public synchronized void merge(AudioCacheMap other)
	{
		// Keys already here keep their own item. New keys go through put, so merging can evict
		// eldest entries, and the other map's item objects are shared rather than copied.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			if (!items.containsKey(entry.getKey()))
				items.put(entry.getKey(), entry.getValue());
	}

	public synchronized void write(OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t"
				+ item.status.name() + "\t" + item.cached + "\n");
		}
		writer.flush();
	}

	public synchronized void read(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null)
		{
			// Limit -1 keeps trailing empty fields, so a line with an empty file name still splits
			// into five.
			String[] fields = line.split("\t", -1);
			if (fields.length != 5)
				throw new IOException("Bad cache line: " + line);

			CacheItem item = new CacheItem();
			item.fileName = fields[1];
			// A size such as "ten" throws NumberFormatException, and an unknown status name makes
			// valueOf throw; both are IllegalArgumentException and become IOException.
			try
			{
				item.size = Integer.parseInt(fields[2]);
				item.status = CacheItem.Status.valueOf(fields[3]);
			}
			catch (IllegalArgumentException ex)
			{
				throw new IOException("Bad cache line: " + line, ex);
			}
			item.cached = Boolean.parseBoolean(fields[4]);
			// Items read before a bad line stay in the map. A duplicate key takes the later line's
			// item but keeps its first position.
			items.put(fields[0], item);
		}
	}
}
