/*
 * Runs one download per intent on the IntentService worker thread. It refuses an existing target
 * unless overwrite is set, checks the HTTP status and the content type, streams the body to the
 * file with throttled progress, and ends with DOWNLOADED or ERROR. Each reply copies the request's
 * extras, so receivers can match it to the request.
 */
package com.ralvevo.umer0103;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time on a worker thread. Every
 * broadcast hands back the extras the download was started with.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.example.audioapp.FileDownloader.broadcast.";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	private Intent reply(Intent request, String broadcast)
	{
		return new Intent(BROADCAST_PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	@Override // android.app.IntentService
	protected void onHandleIntent(Intent intent)
	{
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		File file = new File(intent.getStringExtra("com.example.audioapp.extra.TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			// Checked before any connection is opened.
			if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false))
				throw new IOException("File exists: " + file);

			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			int code = connection.getResponseCode();
			// Only 2xx passes. A 404 becomes "HTTP 404" followed by the server's message.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters and case are dropped first, so "text/html; charset=utf-8" is matched as
			// "text/html".
			if (type != null && unacceptable != null
				&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type: " + type);

			// This is -1 when the server sends no length.
			long totalBytes = connection.getContentLengthLong();
			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[65536];
				long progressBytes = 0;
				// Starting at 0 makes the first chunk always broadcast. After that at most one
				// PROGRESS goes out every 500 ms, so the last bytes may get no progress report of
				// their own.
				long lastProgressTime = 0;
				for (int n; (n = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, n);
					progressBytes += n;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= 500)
					{
						lastProgressTime = now;
						broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
							.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.example.audioapp.extra.TOTAL_BYTES", totalBytes));
					}
				}
			}
			catch (IOException ex)
			{
				// A partial file is removed.
				file.delete();
				// Rethrown to the outer catch, which sends ERROR.
				throw ex;
			}
			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
		}
		catch (IOException ex)
		{
			// ex.toString() gives the exception class followed by its message.
			broadcastManager.sendBroadcast(reply(intent, "ERROR")
				.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", ex.toString()));
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
