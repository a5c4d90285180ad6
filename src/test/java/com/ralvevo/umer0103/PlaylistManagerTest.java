/*
 * Drives PlaylistManager through start intents in an AndroidHost harness and checks the local
 * broadcasts it sends back, named by the action prefix, "broadcast." and an event. Each test
 * begins with no current playlist. Helpers write a one-track JSON playlist into the app's files,
 * build intents aimed at the manager and wait for a named broadcast. The tests cover loading
 * against a maximum age, expanding from string-array resources with an optional save, saving,
 * cancelling mid-way, and the stored status that isLoading, isSaving and isExpanding read. The
 * current playlist is static, so setUp clears it.
 */
package com.ralvevo.umer0103;

import static com.ralvevo.umer0103.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String BROADCAST = getActionPrefix() + "broadcast.";

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // The current playlist is static and would otherwise carry over from an earlier test.
        setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * The timestamp goes into the JSON, so a test can make the file fresh or stale against a
     * maximum age.
     */
    private void writePlaylist(String filename, long timestamp) throws IOException {
        host.writeFile(filename, "{\"id\":\"p1\",\"name\":\"Mix\",\"timestamp\":" + timestamp
                + ",\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"\",\"trackType\":\"music\"}]}");
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, PlaylistManager.class);
    }

    /**
     * Waiting for PLAYLIST_LOADED makes sure the current playlist is set before the next intent is
     * started.
     */
    private void load(String filename) {
        host.start(createLoadIntent(host.app, filename));
        host.await(BROADCAST + "PLAYLIST_LOADED");
    }

    /**
     * Carries the four string-array resource ids that expansion reads for files, titles,
     * descriptions and track types.
     */
    private Intent expandIntent() {
        return intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    @Test
    public void loadGivesAFreshPlaylist() throws IOException {
        writePlaylist("list.json", System.currentTimeMillis());
        // A file written now with a maximum age of 3600000 ms, one hour, counts as fresh.
        host.start(intent(ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, "list.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 3600000L));

        Intent loaded = host.await(BROADCAST + "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        Playlist playlist = getCurrentPlaylist();
        // The stored path is the absolute path of the file in the app's files, not the bare name.
        assertEquals(host.app.getFileStreamPath("list.json").getAbsolutePath(), playlist.path);
        assertEquals("Mix", playlist.name);
        assertEquals("a.mp3", playlist.tracks.get(0).file);
    }

    @Test
    public void aStaleMissingOrBadFileIsNotLoaded() throws IOException {
        // Written 7200000 ms ago, two hours, this file is past the one-hour limit, so the load
        // reports STALE.
        writePlaylist("old.json", System.currentTimeMillis() - 7200000L);
        host.start(intent(ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, "old.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 3600000L));
        assertEquals("STALE", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));

        // A missing file gives NOT_FOUND, and the broadcast echoes the filename that was asked
        // for.
        host.start(createLoadIntent(host.app, "missing.json"));
        Intent notLoaded = host.await(BROADCAST + "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA_STATUS));
        assertEquals("missing.json", notLoaded.getStringExtra(EXTRA_FILENAME));

        // Truncated JSON is still reported through PLAYLIST_NOT_LOADED, with ERROR_LOADING as its
        // status.
        host.writeFile("bad.json", "{\"id\":");
        host.start(createLoadIntent(host.app, "bad.json"));
        assertEquals("ERROR_LOADING", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA_STATUS));

        // An empty filename is reported through the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        host.start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandFillsThePlaylistFromTheArraysAndSavesIt() throws IOException {
        writePlaylist("list.json", System.currentTimeMillis());
        load("list.json");

        host.start(expandIntent()
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.json"));
        // PLAYLIST_EXPANDED is awaited before PLAYLIST_SAVED, the order in which the two events
        // are checked.
        assertEquals("p1", host.await(BROADCAST + "PLAYLIST_EXPANDED")
                .getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("expanded.json", host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        // Reads AudioService's static field to check that the expanded playlist of 3 tracks was
        // handed to it.
        Playlist told = ReflectionHelpers.getStaticField(AudioService.class, "currentPlaylist");
        assertEquals(3, told.tracks.size());

        // Reloading the saved file shows that the save wrote the expanded tracks. The name comes
        // from the original and the titles and types come from the arrays.
        load("expanded.json");
        Playlist playlist = getCurrentPlaylist();
        assertEquals("Mix", playlist.name);
        assertEquals(3, playlist.tracks.size());
        assertEquals("Main theme", playlist.tracks.get(1).title);
        assertEquals("speech", playlist.tracks.get(2).trackType);
    }

    @Test
    public void expandOrSaveWithoutAPlaylistGivesError() {
        // setUp cleared the current playlist, so expansion has nothing to work on.
        host.start(expandIntent());
        assertEquals("ERROR_EXPANDING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA_STATUS));

        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "copy.json"));
        assertEquals("ERROR_SAVING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA_STATUS));
        // A failed save must leave no file behind.
        assertFalse(host.app.getFileStreamPath("copy.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        // A zero timestamp still loads here, because the load helper passes no maximum age.
        writePlaylist("list.json", 0);
        load("list.json");

        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "copy.json"));
        assertEquals("copy.json", host.await(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertTrue(host.readFile("copy.json").contains("\"file\":\"a.mp3\""));
    }

    /* Holds the manager's worker while the work and a cancel are started, as when a cancel comes mid-way. */
    private String cancel(Intent work) {
        PlaylistManager manager =
                host.service(PlaylistManager.class);
        // The manager's private worker looper is shadowed so it can be paused while both intents
        // are queued.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
        worker.pause();
        host.start(work);
        host.start(intent(ACTION_CANCEL));
        host.runUntil(() -> true);
        // Once released, the worker finds the cancel already received and reports a CANCELLED_
        // status through ERROR.
        worker.unPause();
        return host.await(BROADCAST + "ERROR").getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void cancelStopsALoad() throws IOException {
        writePlaylist("list.json", System.currentTimeMillis());
        assertEquals("CANCELLED_LOADING",
                cancel(createLoadIntent(host.app, "list.json")));
    }

    @Test
    public void cancelStopsAnExpand() throws IOException {
        writePlaylist("list.json", System.currentTimeMillis());
        // Loading first gives expansion a playlist, so the cancel must yield CANCELLED_EXPANDING
        // rather than ERROR_EXPANDING.
        load("list.json");
        assertEquals("CANCELLED_EXPANDING", cancel(expandIntent()));
    }

    @Test
    public void statusTellsOtherComponentsWhatRuns() {
        // With nothing stored yet the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        // Each row holds a stored status, then the expected isLoading, isSaving and isExpanding.
        // EXPANDING counts as all three, and FRESH counts as none.
        String[][] cases = {{"EXPANDING", "true", "true", "true"}, {"LOADING", "true", "false", "false"},
                {"SAVING", "false", "true", "false"}, {"FRESH", "false", "false", "false"}};
        String prefix = getActionPrefix();
        // The preferences file name is the action prefix without its last character, so a prefix
        // "a.b." gives "a.b".
        String preferences = prefix.substring(0, prefix.length() - 1);
        for (String[] c : cases) {
            // commit writes synchronously, so the checks that follow see the new status.
            host.app.getSharedPreferences(preferences, 0).edit().putString("STATUS", c[0]).commit();
            assertEquals(Boolean.parseBoolean(c[1]), isLoading(host.app));
            assertEquals(Boolean.parseBoolean(c[2]), isSaving(host.app));
            assertEquals(Boolean.parseBoolean(c[3]), isExpanding(host.app));
        }
    }
}
