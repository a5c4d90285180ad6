/*
 * Drives AudioCacheService end to end on Robolectric. Each test binds the service through
 * AndroidHost and serves audio from a local HTTP server. It then starts actions or calls the
 * binder and waits for the service's broadcasts under the AudioCache prefix. Tests check the
 * extras, the item states, the files on external storage and the cache lists written to the app's
 * files. tearDown destroys the services, so one test's service cannot hear the next test's
 * broadcasts.
 */
package com.ralvevo.umer0103;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "com.example.audioapp.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";
    /**
     * Served for every audio path; the downloaded file lengths are compared against it.
     */
    private static final byte[] AUDIO = new byte[200000];

    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Serves audio, except a 404 for missing.mp3 and text/html for *.html.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The type is set before the headers are sent. ".html" paths get text/html with a
            // parameter, which the service must refuse.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith("missing.mp3")) {
                // -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        host = new AndroidHost();
        // This is the same instance that handles started intents, since AndroidHost keeps one per
        // class.
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.finish();
        server.stop(0);
    }

    /**
     * The port is the one the system picked for port 0 in setUp.
     */
    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent intent(String action) {
        return new Intent(host.app, AudioCacheService.class).setAction(action);
    }

    /* Opens a new cache list; it has no file yet, so its load ends in ERROR. */
    private void open(String filename) {
        service.openCache(filename, false);
        host.await(CACHE + "ERROR");
    }

    private String download(String name) {
        String url = url(name);
        assertTrue(service.startDownload(url));
        // Waits for the next DOWNLOADED not yet consumed, so successive calls never see an earlier
        // one.
        host.await(CACHE + "DOWNLOADED");
        return url;
    }

    @Test
    public void downloadCachesTheItemSendsAutoplayAndSavesTheList() throws IOException {
        open("download.txt");
        String url = url("song.mp3");
        // Started as an intent with an AUTOPLAY PendingIntent, whose broadcast the test later
        // finds among the app's sent broadcasts.
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0,
                        new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));

        assertEquals(url, host.await(CACHE + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = host.await(CACHE + "DOWNLOADED");
        File file = new File(service.getCacheDirectory(), "song.mp3");
        // The item's file is named after the URL's last segment, in the cache directory.
        assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(AUDIO.length, file.length());
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
        // After the download the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A finished download also saves the open list, whose line starts with the URL and file
        // name.
        assertEquals("download.txt", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.readFile("download.txt").contains(url + "\tsong.mp3\t"));

        // Downloaded over, the item takes a new name rather than writing over the file.
        service.download(url, true, false, null);
        host.await(CACHE + "DOWNLOADED");
        assertEquals("song-1.mp3", service.getItemFileName(url));
        assertTrue(file.exists());
    }

    @Test
    public void downloadRefusals() {
        open("refusals.txt");
        String song = download("song.mp3");
        // Returns true even for a cached item; the refusal arrives as ALREADY_IN_CACHE.
        assertTrue(service.startDownload(song));
        assertEquals(song, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));

        String page = url("page.html");
        service.startDownload(page);
        Intent error = host.await(CACHE + "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        // The error names the content type the server sent for .html paths.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // The request for an item already in cache raised no foreground count of its own.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        // No file remains for a refused download.
        assertFalse(new File(service.getItemPath(page)).exists());

        String missing = url("missing.mp3");
        service.startDownload(missing);
        // The server's 404 for missing.mp3 shows in the error message.
        assertTrue(host.await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);

        // With storage gone, startDownload returns false at once and adds no item. AndroidHost
        // sets MOUNTED again for the next test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.startDownload(url("other.mp3")));
        assertFalse(service.hasItem(url("other.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() {
        open("delete.txt");
        String url = download("song.mp3");
        File file = new File(service.getItemPath(url));

        host.start(intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        // DELETED carries the path of the removed file.
        assertEquals(file.getPath(), host.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));

        // A file that can't be deleted (here a folder with a file in it) stays cached.
        String other = download("other.mp3");
        File folder = new File(service.getItemPath(other));
        // The downloaded file is replaced by a non-empty folder, which File.delete cannot remove.
        assertTrue(folder.delete() && new File(folder, "x").mkdirs());
        // The request is accepted; the failure arrives later as ERROR.
        assertTrue(service.deleteItem(other));
        assertEquals("Unable to delete file " + folder.getPath(),
                host.await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached(other));
    }

    @Test
    public void openingAListAdoptsItMergedWithWhatTheServiceHeld() throws IOException {
        // One line holds key, file name, size, status and cached.
        host.writeFile("open.txt", "http://a/one.mp3\tone.mp3\t10\tDOWNLOADED\ttrue\n");
        service.openCache("open.txt", true);
        // Set before the load finishes, on the list the service already held. After LOADED, both
        // this item and the file's item are present.
        service.setItemStatus("http://a/two.mp3", CacheItem.Status.QUEUED);

        assertEquals("open.txt", host.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isItemCached("http://a/one.mp3"));
        assertEquals(10, service.getItem("http://a/one.mp3").size);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/two.mp3").status);

        // Without a filename, LOAD_CACHE loads the open list again.
        host.writeFile("open.txt", "http://a/three.mp3\tthree.mp3\t0\tREADY\tfalse\n");
        // The file now lists only three, yet one stays, so a reload adds to the open list rather
        // than replacing it.
        host.start(intent(AudioCacheService.ACTION_LOAD_CACHE));
        host.await(CACHE + "LOADED");
        assertTrue(service.hasItem("http://a/three.mp3"));
        assertTrue(service.hasItem("http://a/one.mp3"));
    }

    @Test
    public void aMissingOrBadListGivesError() throws IOException {
        service.openCache("missing.txt", false);
        // A missing file gives ERROR with an empty FILE extra.
        assertEquals("", host.await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE"));

        // A size of "ten" fails parsing, so the list fails to read and its item is not added.
        host.writeFile("bad.txt", "http://a/one.mp3\tone.mp3\tten\tREADY\tfalse\n");
        service.openCache("bad.txt", false);
        host.await(CACHE + "ERROR");
        assertFalse(service.hasItem("http://a/one.mp3"));
    }

    @Test
    public void saveWritesTheListOnlyIfChangedWhenAsked() throws IOException, InterruptedException {
        open("save.txt");
        service.setItemSizeAndStatus("http://a/one.mp3", 5, CacheItem.Status.QUEUED);
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "save.txt"));
        assertEquals("save.txt", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The file name field is empty because none was set.
        assertEquals("http://a/one.mp3\t\t5\tQUEUED\tfalse\n", host.readFile("save.txt"));

        Intent ifChanged = intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Called directly with made-up start ids, so the test can see what it queues without
        // delivering it.
        service.onStartCommand(ifChanged, 0, 100);
        // Nothing changed since the save, so no saver start is queued.
        assertNull(shadowOf(host.app).peekNextStartedService());
        Thread.sleep(5); // a change is told from the last save by its time
        service.setItemStatus("http://a/one.mp3", CacheItem.Status.READY);
        service.onStartCommand(ifChanged, 0, 101);
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherListIntoTheOpenOne() throws IOException {
        open("current.txt");
        service.setItemStatus("http://a/one.mp3", CacheItem.Status.QUEUED);
        host.writeFile("other.txt", "http://a/two.mp3\ttwo.mp3\t0\tREADY\tfalse\n");

        // The loader is started directly for another list. It hands its extras back, so the
        // service sees MERGE_AND_DELETE along with the LOADED result.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.txt")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("other.txt", host.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("http://a/one.mp3"));
        assertTrue(service.hasItem("http://a/two.mp3"));
        // The other list is no longer registered after the merge.
        assertNull(AudioCacheService.getCache("other.txt"));
        File other = host.app.getFileStreamPath("other.txt");
        // The file is removed asynchronously, so the test polls until it is gone.
        host.runUntil(() -> !other.exists());
        // A notfound_ flag for the merged list is set in the service's preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.txt", false));
    }

    @Test
    public void aDownloadForAnotherListIsRecordedInThatList() throws IOException {
        open("first.txt");
        String url = url("song.mp3");
        service.startDownload(url);
        // Switching lists before the download ends leaves it belonging to first.txt.
        service.openCache("second.txt", false);

        assertEquals(url, host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheService.getCache("first.txt").isCached(url));
        // Size is 0 since none was set; the line also has file name song.mp3, status DOWNLOADED
        // and cached true.
        assertEquals(url + "\tsong.mp3\t0\tDOWNLOADED\ttrue\n", host.readFile("first.txt"));
    }

    @Test
    public void binderSetsAndQueriesItemsAndBroadcastsStatusChanges() {
        String key = "http://a/one.mp3";
        assertFalse(service.hasItem(key));
        // Any setter creates the item.
        service.setItemSize(key, 7);
        assertTrue(service.hasItem(key));

        service.setItemStatus(key, CacheItem.Status.QUEUED);
        // Each status change is broadcast with the key in FILE and the status name in STATUS.
        Intent change = host.await(CACHE + "STATUS_CHANGE");
        assertEquals(key, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

        service.setItemSizeAndStatus(key, 9, CacheItem.Status.DOWNLOADING);
        assertEquals("DOWNLOADING", host.await(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        service.setItemCached(key, true);
        CacheItem item = service.getItem(key);
        assertEquals(9, item.size);
        assertTrue(item.cached);
        assertTrue(service.isItemCached(key));
        assertEquals("", service.getItemFileName(key));
        // With no file name the path is empty, not the directory.
        assertEquals("", service.getItemPath(key));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(),
                service.getCacheDirectory());
    }

    @Test
    public void pastTheCapacityTheEldestItemAndItsFileAreDropped() {
        open("evict.txt");
        String url = download("song.mp3");
        File file = new File(service.getItemPath(url));

        // Adding capacity new keys after the one download gives capacity + 1 entries, so the song,
        // inserted first, is evicted and its file deleted. With capacity 3, adding 1.mp3, 2.mp3
        // and 3.mp3 evicts the song on the third.
        for (int i = 1; i <= AudioCacheService.getCacheCapacity(); i++)
            service.setItemStatus("http://a/" + i + ".mp3", CacheItem.Status.QUEUED);
        assertEquals(url, host.await(CACHE + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(url));
        // Item 1 comes next in insertion order and survives, because only one entry exceeds the
        // capacity.
        assertTrue(service.hasItem("http://a/1.mp3"));
    }
}
