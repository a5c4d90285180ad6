package com.ralvevo.umer0103;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then reports on the main thread whether every one
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onComplete(boolean ok);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override // android.os.AsyncTask
	protected Boolean doInBackground(String... paths)
	{
		boolean ok = true;
		for (String path : paths)
			ok &= new File(path).delete();
		return ok;
	}

	@Override // android.os.AsyncTask
	protected void onPostExecute(Boolean ok)
	{
		callback.onComplete(ok);
	}
}
