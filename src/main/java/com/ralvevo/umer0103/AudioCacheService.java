/*
 * A bound and started Android service that keeps an in-memory map of audio items (an
 * AudioCacheMap) for the open list file. It starts downloader, loader, saver and updater services
 * by intent and updates item state from the local broadcasts those workers send back. A static
 * ConcurrentHashMap shares AudioCacheMap instances by list file name, so the saver and loader can
 * reach a map through getCache. Each download raises the service to the foreground and bumps
 * activeDownloads. Each tracked finish, cancel or error lowers the count, and at zero the service
 * saves the list if lastLoadTime is newer than lastSaveTime, then leaves the foreground. onCreate
 * must run before the other methods because it sets broadcastManager and registers the receivers.
 */
package com.ralvevo.umer0103;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface
{
	/**
	 * Fixed capacity given to every AudioCacheMap this service creates: in the field initializer,
	 * in onCreate and in openCache.
	 */
	static int getCacheCapacity()
	{
		return 1024;
	}

	/**
	 * Each call raises activeDownloads by one, and the receivers lower it once per tracked
	 * completion. startForeground is repeated with the same notification id, so the single
	 * download notification is replaced rather than stacked.
	 */
	private void showForeground(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Process-wide registry from list file name to its AudioCacheMap, created lazily on the first
	 * put. startSaver stores the map here and sends only the file name in its intent, so the map
	 * must be found again through getCache.
	 */
	private static Map<String, AudioCacheMap> cacheMap;

	/**
	 * Null or empty names are ignored. A null cache removes the entry instead of storing it,
	 * because ConcurrentHashMap rejects null values.
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			// The map stays null until the first registration, and getCache treats that state as
			// having no entry.
			if (cacheMap == null)
				cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();

			if (cacheMap != null)
			{
				if (cache != null)
					cacheMap.put(filename, cache);
				else
					cacheMap.remove(filename);
			}
		}
	}
	
	/**
	 * Writes a persistent boolean under "notfound_" plus the file name into the service's private
	 * preferences. apply commits in memory at once and writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Skips the request when the same file is already being saved, so repeated triggers during one
	 * save start the saver only once. The map is registered before the intent is sent because the
	 * intent carries only the name. saveStartTime is copied into lastSaveTime when a SAVED
	 * broadcast confirms this file. On Android O and later, ContextCompat.startForegroundService
	 * lets the saver start from the background.
	 */
	private void startSaver(String filename, AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFile = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for an empty name, before any map has been registered, or when the name has no
	 * entry.
	 */
	static public AudioCacheMap getCache(String filename)
	{
		AudioCacheMap cache = null;

		if (filename != null && filename.length() > 0 && cacheMap != null)
			cache = cacheMap.get(filename);

		return cache;
	}

	@Override // android.app.Service
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder wrapping this instance, so in-process clients call
		// the public methods directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	/**
	 * Listener handed to each map this service uses. It turns a delete outcome into either a
	 * DELETED broadcast or an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override // AudioCacheMap.DeleteListener
		public void onDeleted(String fromUri, String toPath, boolean success)
		{
			if (success)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Name of the list file the current map belongs to, empty until openCache sets it. Load and
	 * save commands fall back to it, and downloader broadcasts are matched against it.
	 */
	String currentFile = "";
	/**
	 * A list file waiting to be loaded. The saver receiver loads it after a save ends, and
	 * loadCache clears it once its load has started.
	 */
	private String queuedFile = "";
	/**
	 * Name of the file being saved, or empty. Saver broadcasts for any other name are ignored.
	 */
	private String savingFile;
	/**
	 * Name of the file being loaded, or empty. It blocks duplicate loadCache calls, and only
	 * loader broadcasts for this name clear it.
	 */
	private String loadingFile;
	/**
	 * Number of downloads holding the service in the foreground. It is clamped back to zero
	 * whenever a decrement takes it to zero or below.
	 */
	private int activeDownloads;
	/**
	 * Keys of downloads this service started or saw reported as DOWNLOADING. The set is reset to
	 * null whenever it empties, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Time of the last completed load or item status change. It is compared against lastSaveTime
	 * by isModified.
	 */
	private long lastLoadTime;
	private long lastSaveTime;
	/**
	 * Time the current save was started. It becomes lastSaveTime only after the saver confirms
	 * that save.
	 */
	private long saveStartTime;
	LocalBroadcastManager broadcastManager;

	/**
	 * Built in the field initializer, then replaced in onCreate only if it is null or the shared
	 * EMPTY map. openCache and mergeCache swap it for a registered map.
	 */
	AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
	private AudioCacheInterface.StatusListener listener;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Stamps lastLoadTime so the next save check sees the list as modified. It then broadcasts
	 * STATUS_CHANGE with the enum name of the status and forwards the change to the external
	 * listener when one is set.
	 */
	private AudioCacheInterface.StatusListener statusCallback = new AudioCacheInterface.StatusListener()
	{
		@Override // AudioCacheInterface.StatusListener
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastLoadTime = System.currentTimeMillis();

			broadcastManager.sendBroadcast(new Intent()
				.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.example.audioapp.extra.STATUS", status.name())
				.putExtra("com.example.audioapp.extra.FILE", key));

			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Adopts the map registered under key as the current cache. It rewires the map's listeners,
	 * merges the previous current map into it, and registers it under currentFile. It then
	 * schedules deletion of the key's file, flags the key as not found and drops the key from the
	 * registry. Example: with currentFile "a" and key "b" registered, the registry afterwards
	 * holds "a" mapped to the merged map and has no "b". It returns false and changes nothing when
	 * key is empty, equals currentFile or has no registered map.
	 */
	private boolean mergeCache(String key)
	{
		if (key != null && key.length() > 0 && !key.equals(currentFile))
		{
			AudioCacheMap cache = getCache(key);
			if (cache != null)
			{
				cache.deleteListener = deleteListener;
				cache.statusListener = statusCallback;
				// Skips the merge when the loaded map already is the current one, which would
				// merge a map into itself.
				if (cache != this.cache && this.cache != null)
					cache.merge(this.cache);
				this.cache = cache;

				putCache(currentFile, this.cache);

				// getFileStreamPath resolves the name inside the app's private files directory.
				// The deletion callback ignores its result, so a failed delete is not reported.
				File file = getFileStreamPath(key);
				String fileName = file.getAbsolutePath();
				if (file.exists())
					new FileDeleteTask(new FileDeleteTask.Callback()
						{
							@Override // FileDeleteTask.Callback
							public void onComplete(boolean ok)
							{
							}
						}).execute(fileName);

				markNotFound(this, key);
				
				if (key != null && key.length() > 0 && cacheMap != null)
					cacheMap.remove(key);

				return true;
			}
		}

		return false;
	}

	/**
	 * Starts a save of the current list only when a load or status change is newer than the last
	 * confirmed save. It runs when the tracked downloads drain to zero and on destroy.
	 */
	private void saveIfChanged()
	{
		if (isModified())
			startSaver(currentFile, cache);
	}

	/**
	 * Compares two timestamps. A load or status change at 1000 ms with the last save at 900 ms
	 * counts as modified. A save started at 1100 ms clears the flag once it is confirmed.
	 */
	private boolean isModified()
	{
		return lastLoadTime > lastSaveTime;
	}

	/**
	 * Builds the notification once and reuses it, so progress updates only change the text and
	 * progress on the same builder. The "audio_cache" channel id matches the channel created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
									.setContentTitle(getString(R.string.status_downloading))
									.setCategory(NotificationCompat.CATEGORY_SERVICE)
									.setSmallIcon(android.R.drawable.stat_sys_download)
									.setTicker("")
									.setOnlyAlertOnce(true)
									.setOngoing(true)
									.setShowWhen(false);

		return notificationBuilder;
	}

	/**
	 * Returns the text after the last '/' or, only when there is no '/', after the last '\\'.
	 * Examples: "/data/x/song.mp3" gives "song.mp3", "C:\\a\\b.ogg" gives "b.ogg", "plain" is
	 * returned as is, and null gives "".
	 */
	static String fileNameOf(String path)
	{
		if (path == null)
			return "";

		int i = path.lastIndexOf('/');
		if (i < 0)
			i = path.lastIndexOf('\\');

		if (i >= 0)
			path = path.substring(i + 1);

		return path;
	}

	/**
	 * ArraySet keeps a single entry for a duplicate key, so a download added by both download()
	 * and the DOWNLOADING broadcast is still pending only once.
	 */
	private void addPending(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(key);
	}

	@Override // android.app.Service
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on. On older versions NotificationCompat
		// ignores the channel id given to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache"
				, getString(R.string.audio_manager_notification_channel)
				, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY map, so status callbacks are never attached
		// to a shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
		cache.statusListener = statusCallback;

		// Each receiver is registered only if its field is null. onDestroy nulls the fields, so a
		// later onCreate registers them again.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * Unregisters the receivers first so no worker broadcast arrives during teardown, and resets
	 * the names of in-progress loads and saves. It then starts a final save if the list changed
	 * and detaches both listeners from the map. A map still held in the static registry therefore
	 * no longer calls back into this service.
	 */
	@Override // android.app.Service
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is set to null, because startSaver registers and sends the current
		// map.
		saveIfChanged();

		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override // android.app.Service
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only ensure the service is running. For
	 * save and load, a missing file name falls back to currentFile. START_NOT_STICKY tells the
	 * system not to recreate the service after killing it unless new start intents are pending.
	 */
	@Override // android.app.Service
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			// With ONLY_IF_CHANGED, the save runs only when isModified is true. Otherwise it is
			// always requested, though startSaver still drops a save of the same file while one is
			// running.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || isModified())
				saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;

			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM)) {}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind, instead of onBind, when clients bind again.
	 */
	@Override // android.app.Service
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override // android.app.Service
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * These setters delegate to the current map and do nothing while it is null, as after
	 * onDestroy.
	 */
	public final void setItemSize(String key, int size)
	{
		if (cache != null)
			cache.setSize(key, size);
	}

	public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		if (cache != null)
			cache.setSizeAndStatus(key, size, status);
	}

	public final void setItemStatus(String key, CacheItem.Status status)
	{
		if (cache != null)
			cache.setStatus(key, status);
	}

	public final void setItemCached(String key, boolean cached)
	{
		if (cache != null)
			cache.setCached(key, cached);
	}

	/**
	 * Returns false for an empty key, no map, unavailable storage or an item not marked cached,
	 * and true otherwise. The true result comes before the background delete finishes, and that
	 * outcome arrives later as a DELETED or ERROR broadcast. If the file is already gone, the item
	 * is reset to not cached and READY without a broadcast.
	 */
	public final boolean deleteItem(final String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			if (!Storage.isAvailable())
				return false;

			if (cache.isCached(key))
			{
				final String path = cache.getPath(key);
				// With an empty path nothing changes, yet the method still returns true.
				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						new FileDeleteTask(new FileDeleteTask.Callback()
							{
								@Override // FileDeleteTask.Callback
								public void onComplete(boolean ok)
								{
									if (ok)
									{
										cache.setCached(key, false);
										cache.setStatus(key, CacheItem.Status.READY);
										broadcastDeleted(key, path);
									}
									else
										broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}).execute(path);
					}
					else
					{
						cache.setCached(key, false);
						cache.setStatus(key, CacheItem.Status.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	public final boolean startDownload(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Checks pending first, so a repeated request for a running download returns true without a
	 * second start. A cached item with an existing file short-circuits next, and the storage check
	 * follows. Only then does the method raise the foreground, queue the item, create the
	 * directory, assign the target name, start the downloader and mark the key pending. It returns
	 * false for an empty URI, no map or unavailable storage.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPending(fromUri))
			return true;

		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;

		// A cached item whose file still exists is set READY and reported ALREADY_IN_CACHE. If the
		// file has vanished, the code falls through and downloads it again.
		if (!overwrite && cache.isCached(fromUri))
		{
			String toPath = cache.getPath(fromUri);
			if (new File(toPath).exists())
			{
				cache.setStatus(fromUri, CacheItem.Status.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}

		if (!Storage.isAvailable())
			return false;

		showForeground(getNotificationBuilder()
			.setContentText("")
			.build());

		cache.setStatus(fromUri, CacheItem.Status.QUEUED);

		// The result of mkdirs is not checked, and mkdirs also returns false when the directory
		// already exists.
		new File(cache.getDirectory()).mkdirs();

		// The generated name is stored on the item first, so getPath returns the target path that
		// goes into the intent.
		String toPath = cache.createFileName(fromUri);
		cache.setFileName(fromUri, toPath);

		// AUDIO_CACHE_FILENAME ties the download to the current list. FileDownloaderReceiver
		// compares it to currentFile to decide whether to update this map or hand the result to
		// AudioCacheUpdater.
		Intent downloadIntent = new Intent(this, FileDownloader.class)
			.putExtra(EXTRA_FROM_URI, fromUri)
			.putExtra("com.example.audioapp.extra.TO_PATH", cache.getPath(fromUri))
			.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*")
			.putExtra(EXTRA_AUTOPLAY, autoplay)
			.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFile)
			.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoplayIntent != null)
			downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

		downloadIntent.putExtra(EXTRA_OVERWRITE, false);

		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");

		downloadIntent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

		startService(downloadIntent);
		addPending(fromUri);

		return true;
	}
	
	public final boolean hasItem(String key)
	{
		if (cache != null)
			return cache.contains(key);
		
		return false;
	}

	public final boolean isItemCached(String key)
	{
		if (cache != null)
			return cache.isCached(key);

		return false;
	}

	public final String getItemPath(String key)
	{
		if (cache != null)
			return cache.getPath(key);

		return "";
	}

	public final String getItemFileName(String key)
	{
		if (cache != null)
			return cache.getFileName(key);

		return "";
	}

	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getDirectory();

		return "";
	}

	public final CacheItem getItem(String key)
	{
		if (cache != null)
			return cache.getItem(key);

		return CacheItem.empty();
	}

	/**
	 * Makes the map registered under filename current. If there is none, it creates an empty map,
	 * registers it and asks the loader to fill it. Otherwise it reuses the registered map and,
	 * when checkMemory is true, merges the previous current map into it. currentFile is updated
	 * last in both branches.
	 */
	final void openCache(String filename, boolean checkMemory)
	{
		AudioCacheMap cache = getCache(filename);
		if (cache == null)
		{
			this.cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
			this.cache.statusListener = statusCallback;

			putCache(filename, this.cache);
			loadCache(filename);
		}
		else
		{
			cache.deleteListener = deleteListener;
			cache.statusListener = statusCallback;
			if (checkMemory && this.cache != null && cache != this.cache)
				cache.merge(this.cache);
			this.cache = cache;
		}
		currentFile = filename;
	}

	/**
	 * Ignores empty names and a load already running for the same file. A matching queuedFile is
	 * cleared because its load has now started.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(queuedFile))
				queuedFile = "";
		}
	}

	final void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * These helpers send only through LocalBroadcastManager, so the results reach receivers inside
	 * this process only.
	 */
	final void broadcastLoaded(String filename)
	{
		broadcastManager.sendBroadcast(new Intent()
			.setAction("com.example.audioapp.AudioCache.broadcast.LOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.example.audioapp.extra.FILENAME", filename));
	}

	final void broadcastCancelled(String filename)
	{
		broadcastManager.sendBroadcast(new Intent()
			.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.example.audioapp.extra.FILENAME", filename));
	}

	/**
	 * Sends an empty FILE extra, so receivers cannot tie this error to a specific item.
	 */
	final void broadcastError()
	{
		broadcastManager.sendBroadcast(new Intent()
			.setAction("com.example.audioapp.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.example.audioapp.extra.FILE", ""));
	}

	final void broadcastErrorMessage(String fromUri, String error)
	{
		broadcastManager.sendBroadcast(new Intent()
			.setAction("com.example.audioapp.AudioCache.broadcast.ERROR")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error)
			.putExtra("com.example.audioapp.extra.FILE", fromUri));
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		broadcastManager.sendBroadcast(new Intent()
			.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.example.audioapp.extra.FROM_URI", fromUri)
			.putExtra("com.example.audioapp.extra.TO_PATH", toPath));
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		broadcastManager.sendBroadcast(new Intent()
			.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.example.audioapp.extra.FROM_URI", fromUri)
			.putExtra("com.example.audioapp.extra.TO_PATH", toPath));
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		broadcastManager.sendBroadcast(new Intent()
			.setAction("com.example.audioapp.AudioCache.broadcast.DELETED")
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("com.example.audioapp.extra.FROM_URI", fromUri)
			.putExtra("com.example.audioapp.extra.TO_PATH", toPath));
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * False when nothing is pending, since pendingDownloads is null then, and false for a null
	 * key.
	 */
	final boolean isPending(String key)
	{
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	/**
	 * Action and extra keys accepted by onStartCommand and shared with the worker services.
	 */
	static final String ACTION_START = "com.example.audioapp.AudioCache.action.START";
	static final String ACTION_SET_ITEM = "com.example.audioapp.AudioCache.action.SET_ITEM";
	static final String ACTION_DELETE = "com.example.audioapp.AudioCache.action.DELETE";
	static final String ACTION_DOWNLOAD = "com.example.audioapp.AudioCache.action.DOWNLOAD";
	static final String ACTION_LOAD_CACHE = "com.example.audioapp.AudioCache.action.LOAD_CACHE";
	static final String ACTION_SAVE_CACHE = "com.example.audioapp.AudioCache.action.SAVE_CACHE";
	static final String EXTRA_FROM_URI = "com.example.audioapp.extra.FROM_URI";
	static final String EXTRA_OVERWRITE = "com.example.audioapp.extra.OVERWRITE";
	private static final String EXTRA_AUTOPLAY = "com.example.audioapp.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.example.audioapp.extra.AUTOPLAY_INTENT";
	static final String EXTRA_FILENAME = "com.example.audioapp.extra.FILENAME";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.example.audioapp.extra.ONLY_IF_CHANGED";

	/**
	 * Applies downloader results to the current map. isCurrentList is true when the download was
	 * started for currentFile. Otherwise an update applies only if the key already exists in the
	 * current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override // android.content.BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean isCurrentList = false;

			String audioCacheFilename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
			if (audioCacheFilename != null && audioCacheFilename.equals(currentFile))
				isCurrentList = true;

			// The actions are distinct strings, so at most one branch runs even though this test
			// is a separate if statement.
			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrentList || cache.contains(fromUri)))
				{
					String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					// Adding the key here tracks downloads started elsewhere, so their completion
					// also lowers the counter.
					addPending(fromUri);

					broadcastManager.sendBroadcast(new Intent()
						.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.example.audioapp.extra.FROM_URI", fromUri)
						.putExtra("com.example.audioapp.extra.TO_PATH", toPath));
				}
			}

			if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentList || cache.contains(fromUri))
					{
						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

						// The cached flag is set before the DOWNLOADED status, so a status
						// listener already sees the item as cached.
						cache.setCached(fromUri, true);

						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							// A PendingIntent cancelled by its creator throws CanceledException,
							// which is swallowed so the rest of the result handling still runs.
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}

						// Computed before the key is removed from the set, which would otherwise
						// make isPending false.
						boolean isPending = false;
						if (isCurrentList || isPending(fromUri))
							isPending = true;

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, toPath);

						// Example: two downloads put the counter at 2. The first DOWNLOADED leaves
						// 1 and keeps the foreground. The second brings it to 0, starts a save if
						// the list changed, and stopForeground(true) removes the notification.
						if (isPending)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// the download belongs to another cache list, so let the updater record it there
					if (!isCurrentList)
					{
						// Copies all downloader extras and adds the target list, key and path, so
						// the updater can record the file in a list that is not loaded here.
						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 && toPath != null && toPath.length() > 0)
							ContextCompat.startForegroundService(AudioCacheService.this, new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class)
								.putExtras(intent.getExtras())
								.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", audioCacheFilename)
								.putExtra("com.example.audioapp.extra.KEY", fromUri)
								.putExtra("com.example.audioapp.extra.PATH", toPath));
					}
				}
			}
			else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentList || cache.contains(fromUri))
					{
						long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);

						long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
						// Example: a progress of 1,048,576 out of 4,194,304 bytes shows a
						// quarter-full bar. The byte counts are narrowed to int for setProgress.
						String fileName = (toPath != null) ? fileNameOf(toPath) : "";

						Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();

						// Uses the same id as startForeground, so this replaces the foreground
						// notification rather than adding one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrentList || cache.contains(fromUri)))
				{
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

					// Cancel and error release the counter the same way a finished download does,
					// but only for tracked downloads.
					if (isCurrentList || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 &&
					(isCurrentList || cache.contains(fromUri)))
				{
					cache.setStatus(fromUri, CacheItem.Status.ERROR);

					// An error with a message reports it against the item. Without a message, a
					// generic ERROR broadcast is sent.
					String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastErrorMessage(fromUri, errorMessage);
					else
						broadcastError();

					if (isCurrentList || isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Applies loader results. A LOADED result with MERGE_AND_DELETE merges through mergeCache.
	 * Otherwise only the load for currentFile is applied, and loads for any other file are
	 * ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override // android.content.BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						if (mergeCache(filename))
						{
							lastLoadTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// With checkMemory true, items added in memory while the load ran are
						// merged into the loaded map.
						openCache(filename, true);
						if (filename.equals(queuedFile))
							queuedFile = "";
						lastLoadTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
                }
			}
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load in progress is reported, so a stale cancel cannot reset a newer
				// load.
				if (filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete loads are not tracked in loadingFile, so a missing file only
				// records the not-found flag.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
			else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && filename != null && filename.equals(loadingFile))
				{
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles results from recording a download into another list. It fires autoplay, reports
	 * DOWNLOADED and, for tracked keys, releases the counter just as the downloader receiver does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override // android.content.BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException ex)
						{
						}
					}
				}

				// DOWNLOADED is broadcast in both branches. Only a pending key also lowers the
				// counter and may end the foreground.
				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					broadcastDownloaded(key, path);

					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
				else
					broadcastDownloaded(key, path);
			}
			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
			else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				if (isPending(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					--activeDownloads;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Each outcome for the file being saved clears savingFile and then starts any queued load, so
	 * a load never overlaps the save it waited for.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override // android.content.BroadcastReceiver
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile))
				{
					// Sets lastSaveTime to the time the save started, which clears isModified()
					// unless a status changed while the save ran.
					lastSaveTime = saveStartTime;

					broadcastManager.sendBroadcast(new Intent()
						.setAction("com.example.audioapp.AudioCache.broadcast.SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.example.audioapp.extra.FILENAME", filename));

					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile))
				{
					// A cancelled save leaves lastSaveTime unchanged, so isModified stays true and
					// a later trigger saves again.
					broadcastCancelled(filename);
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0)
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
}
