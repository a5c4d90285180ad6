package com.ralvevo.umer0103;

import static com.ralvevo.umer0103.PlaylistManager.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start (not one of the tests): runs the app on Robolectric as Android would and prints each
 * local broadcast it sends. With -Durl it opens the cache list cache.txt through the service's
 * binder and downloads that audio URL; with -Dplaylist it copies that playlist file into the app's
 * files, loads it with the playlist manager and expands it with the app's arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Starts at construction, so the three quiet seconds also count when no broadcast ever comes.
     */
    private long lastBroadcast = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost() {
            @Override
            void onBroadcast(Intent intent) {
                lastBroadcast = System.currentTimeMillis();
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        };
        // One hour, so a long download is not cut off by the host's time limit.
        host.timeoutMillis = 3600000;
        String url = System.getProperty("url");
        if (url != null) {
            AudioCacheService service = host.bind(AudioCacheService.class);
            service.openCache("cache.txt", false);
            service.startDownload(url);
        }
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            // Only the bare name is kept, since a load takes a name inside the app's files
            // directory.
            String filename = new File(playlist).getName();
            Files.copy(new File(playlist).toPath(), host.app.getFileStreamPath(filename).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            host.start(createLoadIntent(host.app, filename));
            // Queued behind the load, so it expands that playlist and then saves over the same
            // file.
            host.start(new Intent(ACTION_EXPAND, null, host.app, PlaylistManager.class)
                    .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                    .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                    .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                    .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                    .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                    .putExtra(EXTRA_FILENAME, filename));
        }
        // The work has ended when the app has been quiet for three seconds.
        host.runUntil(() -> System.currentTimeMillis() - lastBroadcast > 3000);
        host.finish();
    }
}
