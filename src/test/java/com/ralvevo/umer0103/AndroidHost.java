/*
 * Stands in for Android in Robolectric tests. The constructor registers one receiver for the app's
 * local broadcast actions and records each one in arrival order. runUntil delivers queued service
 * starts to one controller per service class and idles the main looper so local broadcasts arrive.
 * It repeats until a condition holds or the timeout passes. await builds on it, consuming recorded
 * broadcasts in order through a read index. finish must be called after each test.
 */
package com.ralvevo.umer0103;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part on Robolectric: it runs the main looper and each service that the app
 * starts (one instance a class, as Android keeps), and records every local broadcast of the app.
 */
class AndroidHost {
    /**
     * An entry ending in "." sets the prefix for the names after it, for example the
     * FileDownloader prefix plus "PROGRESS". A name such as ERROR under several prefixes gives
     * distinct actions.
     */
    static final String[] BROADCASTS = {
            "com.example.audioapp.AudioCache.broadcast.", "STATUS_CHANGE", "LOADED", "CANCELLED",
            "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
            "com.example.audioapp.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED",
            "ERROR",
            "com.example.audioapp.AudioCacheSaver.broadcast.", "SAVED", "ERROR",
            "com.example.audioapp.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "ERROR",
            "com.example.audioapp.AudioCacheUpdater.broadcast.", "SAVED", "ERROR",
            PlaylistManager.getActionPrefix() + "broadcast.",
            "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Hook for subclasses, called after the intent is recorded.
            onBroadcast(intent);
        }
    };
    /**
     * Reached only when a condition never becomes true; the failure lists the broadcasts so far.
     */
    long timeoutMillis = 20000;
    /**
     * Increases with each delivered start, so every start command gets a new id.
     */
    private int startId;
    /**
     * Index of the first broadcast that await has not yet consumed.
     */
    private int read;

    AndroidHost() {
        // External storage mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        String prefix = "";
        for (String name : BROADCASTS) {
            if (name.endsWith("."))
                prefix = name;
            else
                filter.addAction(prefix + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /* Ends the app: its services are destroyed, so none hears the next test's broadcasts. */
    void finish() {
        // Only services created through service() are destroyed.
        services.values().forEach(ServiceController::destroy);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    void onBroadcast(Intent intent) {
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // create() runs once per class, and later starts reuse that instance.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create()).get();
    }

    /* A client in the same package binds the service through its LocalBinder. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        // Calls onBind directly and casts the binder, so the service must return a LocalBinder of
        // its own type.
        return ((LocalBinder<T>) service(serviceClass).onBind(new Intent(app, serviceClass))).getService();
    }

    void start(Intent intent) {
        app.startService(intent);
    }

    /* Delivers the started services' intents and runs the main looper until done, or fails. */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Drains every queued start, including ones the services queued while handling earlier
            // intents.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass);
                    services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // LocalBroadcastManager delivers on the main looper, so broadcasts are recorded only
            // when it idles here.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("Timed out; broadcasts: " + broadcasts);
            try {
                // Gives worker threads time to run between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void writeFile(String name, String text) throws IOException {
        Files.write(app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    String readFile(String name) throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    /* Runs until a broadcast of the action comes after the last one awaited, and returns it. */
    Intent await(String action) {
        // The array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        runUntil(() -> {
            // With actions A, B, A and read 0, the first await(A) returns index 0 and sets read to
            // 1; the next one returns index 2.
            for (int i = read; i < broadcasts.size(); i++)
                if (broadcasts.get(i).getAction().equals(action)) {
                    read = i + 1;
                    found[0] = broadcasts.get(i);
                    return true;
                }
            return false;
        });
        return found[0];
    }
}
