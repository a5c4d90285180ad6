/*
 * Holds a playlist's fields and tracks, with two helpers that produce one. PlaylistLoader fills a
 * Playlist from the app's JSON file and writes it back with a save time; the public constructor
 * then copies a loaded loader's data and sets path to that file. PlaylistExpander builds a
 * Playlist from four parallel arrays. Both helpers keep a volatile state that another thread can
 * change while they work: the loader's track loop and the expander's build stop once it leaves
 * LOADING or EXPANDING.
 */
package com.ralvevo.umer0103;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in the app's files, with
 * the time it was saved; PlaylistExpander builds it from string arrays.
 */
public class Playlist {
    public static class Track {
        /**
         * The fields are final, so the same Track objects can sit in several playlists.
         */
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id, path, name, album, artist, genre;
    public final List<Track> tracks = new ArrayList<Track>();

    private Playlist(String id, String path) {
        this.id = id;
        this.path = path;
    }

    /* Takes the data of a loader that has loaded; path is the loaded file's. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader whose load has run, since loader.playlist and loader.filename are set
        // there.
        this(loader.playlist.id, context.getFileStreamPath(loader.filename).getAbsolutePath());
        name = loader.playlist.name;
        album = loader.playlist.album;
        artist = loader.playlist.artist;
        genre = loader.playlist.genre;
        // The same Track objects are added, and the loader's list is left as it is.
        tracks.addAll(loader.playlist.tracks);
    }

    public static class PlaylistLoader {
        public enum LoaderState { LOADING, SAVING, FINISHED, CANCELLED }

        /**
         * Public and volatile, so setting it from another thread during load stops the track loop.
         */
        public volatile LoaderState state;
        /* Time the playlist was saved, kept in its file. */
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /* Reads the app's file; a cancel during the read leaves the loader CANCELLED. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            this.filename = filename;
            // The whole file is read into memory before parsing.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    text.write(buffer, 0, n);
            }
            try {
                JSONObject json = new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
                // optLong gives 0 when there is no timestamp, and the optString fields give "". A
                // missing id, or a track without file, throws JSONException, which is rethrown as
                // IOException.
                timestamp = json.optLong("timestamp");
                // The loaded playlist gets no path; the public constructor supplies it.
                playlist = new Playlist(json.getString("id"), null);
                playlist.name = json.optString("name");
                playlist.album = json.optString("album");
                playlist.artist = json.optString("artist");
                playlist.genre = json.optString("genre");
                JSONArray tracks = json.optJSONArray("tracks");
                // A missing tracks array leaves the playlist with no tracks.
                for (int i = 0; tracks != null && i < tracks.length() && state == LoaderState.LOADING; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("trackType")));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Only a read that ran through while LOADING ends FINISHED. A CANCELLED state set
            // meanwhile is kept, and isFailed then reports true.
            if (state == LoaderState.LOADING)
                state = LoaderState.FINISHED;
        }

        /* Writes the playlist to the app's file with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // The time is taken before writing, so it is set even when the write then fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces the file's content.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("album", playlist.album).put("artist", playlist.artist)
                        .put("genre", playlist.genre).put("timestamp", timestamp).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = LoaderState.FINISHED;
        }

        public boolean isFailed() {
            return state == LoaderState.CANCELLED;
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { WAITING, EXPANDING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.WAITING;
        public String name, album, artist, genre;
        private final String id, path;
        private String[] files, titles, descriptions, trackTypes;

        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        public PlaylistExpander setData(String[] files, String[] titles, String[] descriptions,
                                        String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /* The expanded playlist, or null when the arrays don't line up or it was cancelled. */
        public Playlist build() {
            // Runs only from WAITING and only when all four arrays match files in length, so a
            // second call after FINISHED returns null. setData must come first, since the arrays
            // are read here. For example, three files with two titles returns null and leaves the
            // state WAITING.
            if ((state != ExpanderState.WAITING) || (titles.length != files.length) ||
                    (descriptions.length != files.length) || (trackTypes.length != files.length))
                return null;
            state = ExpanderState.EXPANDING;
            Playlist playlist = new Playlist(id, path);
            playlist.name = name;
            playlist.album = album;
            playlist.artist = artist;
            playlist.genre = genre;
            // A cancel() from another thread ends the loop early.
            for (int i = 0; i < files.length && state == ExpanderState.EXPANDING; i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            // A partly built playlist is dropped after a cancel.
            if (state != ExpanderState.EXPANDING)
                return null;
            state = ExpanderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
