/*
 * IntentService that loads, expands and saves a single shared playlist on its worker thread. It
 * reports progress through a status persisted in shared preferences, and reports results through
 * local broadcasts. onHandleIntent dispatches by action: load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources through Playlist.PlaylistExpander, and save writes the current playlist. Expand and
 * save both read the static current playlist, so a successful load or expand must come first.
 * Cancel is acted on in onStartCommand, which marks the service cancelled and stops any loader or
 * expander.
 */
package com.ralvevo.umer0103;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    // Intent actions:
    private static final String
            ACTION_PREFIX = "com.example.player.Audioplayer_1596341482_4d4ab81147.PlaylistManager.";
    /**
     * Every action shares ACTION_PREFIX, which getActionPrefix exposes.
     */
    public static final String
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras:
    private static final String
            EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";
    /**
     * The trailing comment on each extra names the actions or broadcasts that use it.
     */
    public static final String
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",         // Load, Expand, Save
            EXTRA_MAX_AGE_MILLISECS =
                    EXTRA_PREFIX + "MAX_AGE_MILLISECS",         // Load
            EXTRA_FILES_RES_ID =
                    EXTRA_PREFIX + "FILES_RES_ID",              // Expand
            EXTRA_TITLES_RES_ID =
                    EXTRA_PREFIX + "TITLES_RES_ID",             // Expand
            EXTRA_DESCRIPTIONS_RES_ID =
                    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",       // Expand
            EXTRA_TRACK_TYPES_RES_ID =
                    EXTRA_PREFIX + "TRACK_TYPES_RES_ID",        // Expand
            EXTRA_SAVE_AFTER_EXPANDING =
                    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",      // Expand
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",             // Broadcasts
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";   // Broadcasts

    // Default duration to keep parsed playlist, before considering stale:
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000; // 24 hours

    /**
     * The returned prefix includes its trailing dot.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Broadcasts sent:
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers in the same process get them.
     */
    public static final String
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate; every broadcast method needs it to be non-null.
     */
    private LocalBroadcastManager broadcastManager;

    /* Playlist being managed; we keep only one */
    private static Playlist currentPlaylist;
    /**
     * The playlist is static, so it is shared by every service instance and by other classes in
     * the package.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ACTION_CANCEL sets this, to true; load checks it after reading and expand checks it
     * before building.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }


    // Create Intent to load playlist from specified file
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, which loadPlaylist applies only when
        // maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // Force loading each time
        return intent;
    }

    /* Load playlist file into internal Playlist object.
 *  If Playlist data stored in file is successfully parsed, returns new
 *  Playlist object otherwise returns null. If corresponding file seen
 *  to be expired (as indicated by max age value supplied), returns null
 *  and status marked as stale.
 */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist;				// Playlist created
        PlaylistStatus errorStatus;		// Status marked in event of error

        playlist = null;
        // The loader is kept in a field so onDestroy and cancel can mark it CANCELLED.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the load.
                long millisNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Consider file stale if max age specified and exceeded:
                if (playlistLoader.isFailed() ||
                        (playlistLoader.state !=
                                Playlist.PlaylistLoader.LoaderState.FINISHED))
                    ;  // Null playlist will mean error of some kind

                else {
                    long fileAge;
                    // Example: a maxAge of 86,400,000 (24 h) and a timestamp from 25 h ago give an
                    // age of 90,000,000, which is STALE; a timestamp in the future gives a
                    // negative age, which is also STALE.
                    fileAge = millisNow - playlistLoader.timestamp;
                    if ((maxAge > 0)  &&
                            ((fileAge < 0) || (fileAge > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify Audio Service of loaded playlist.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
                // Returning inside the try means the error status below is set only when an
                // exception is thrown.
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only from a catch block, so errorStatus is always assigned here.
            setStatus(errorStatus);
        }
        return playlist;
    }

    // Read current Playlist status from shared preferences:
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // default return value if lookup fails
        SharedPreferences preferences =
                context.getSharedPreferences(
                        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /* Save Playlist to file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save only if Playlist object and filename exist
        if ((playlist != null) &&
                (filename != null) && !"".equals(filename)) {
            // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
            // error broadcast.
            setStatus(PlaylistStatus.SAVING);

            // Create Playlist loader/saver object:
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
                try {
                    // On success the status becomes SAVED and PLAYLIST_SAVED is sent; the return
                    // skips the error path, which only an IOException reaches.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is kept both in the field, for this instance, and in shared preferences, where
     * readStatus and the is* helpers see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    //   - PLAYLIST_SAVED, with Intent extra set to filename
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Save Playlist status in shared preferences:
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    //   - ERROR, with Intent extras set to status and filename/playlist ID (any)
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers must set the status before broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // An active loader is marked CANCELLED unless the service status is SAVING, which lets an
        // in-progress save finish; an expander that is expanding or waiting is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                ((playlistLoader.state ==
                        Playlist.PlaylistLoader.LoaderState.LOADING) ||
                        (playlistLoader.state ==
                                Playlist.PlaylistLoader.LoaderState.SAVING)))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) &&
                ((playlistExpander.state ==
                        Playlist.PlaylistExpander.ExpanderState.EXPANDING) ||
                        (playlistExpander.state ==
                                Playlist.PlaylistExpander.ExpanderState.WAITING)))
            playlistExpander.cancel();

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file is read, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 24 hours; createLoadIntent passes 0 to
                // disable it.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation or a failed loader is reported as CANCELLED_LOADING rather than
                    // PLAYLIST_NOT_LOADED; the expander checked here may be left over from an
                    // earlier expand in this instance.
                    if (cancelled ||
                            ((playlistLoader != null) &&
                                    playlistLoader.isFailed()) ||
                            ((playlistExpander != null) &&
                                    playlistExpander.isFailed())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        //   - PLAYLIST_LOADED, with Intent extra set to playlist ID
                        if (playlist != null) {
                            // On success the static current playlist is replaced, and its id is
                            // broadcast with the filename.
                            Intent nextIntent = new Intent();
                            nextIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // keep the track of current (playlist) = loaded (playlist)
                            currentPlaylist = playlist;
                            nextIntent.putExtra(EXTRA_FILENAME, filename);
                            nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(nextIntent);
                        } // Upon error on Loader
                        //   - PLAYLIST_NOT_LOADED, including Intent extra set to status and filename
                        else {
                            // A null playlist without failure means stale, not found, an I/O error
                            // or an unfinished load; the status extra lets receivers tell these
                            // apart.
                            Intent nextIntent = new Intent();
                            nextIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            nextIntent.putExtra(EXTRA_STATUS, status.name());
                            nextIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(nextIntent);
                        }
                    }
                }
                else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } // end of ACTION_LOAD

            // Load data from string array resources to expand current Playlist object.
            //   If data successfully loaded from each of them, and SAVE_AFTER_EXPANDING extra
            //   set 'true' and filename provided, file saved.
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field of the same name, which is written directly
                // further down.
                Playlist currentPlaylist =
                        PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = currentPlaylist.id;
                // Each extra defaults to 0, which is not a valid resource id, so all four must be
                // supplied or getStringArray throws Resources.NotFoundException.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId =
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId =
                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId =
                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename still passes this check; savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))   // Don't attempt save unless filename supplied
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Create Playlist expander object:
                        playlistExpander =
                                new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.path);
                        if (playlistExpander != null) {
                            String filesArray[] =
                                    resources.getStringArray(filesResId),
                                    titlesArray[] =
                                            resources.getStringArray(titlesResId),
                                    descriptionsArray[] =
                                            resources.getStringArray(descriptionsResId),
                                    trackTypesArray[] =
                                            resources.getStringArray(trackTypesResId);

                            // Copy current playlist details to expander:
                            playlistExpander.name = currentPlaylist.name;
                            playlistExpander.album = currentPlaylist.album;
                            playlistExpander.artist = currentPlaylist.artist;
                            playlistExpander.genre = currentPlaylist.genre;
                            playlist =
                                    playlistExpander.setData(
                                            filesArray,
                                            titlesArray,
                                            descriptionsArray,
                                            trackTypesArray)
                                            .build();
                        }
                    }
                }

                // A failed expander is reported as CANCELLED_EXPANDING, whether or not build
                // returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isFailed()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    // On success the order is EXPANDED status, the AudioService notification, the
                    // PLAYLIST_EXPANDED broadcast, then the optional save with its PLAYLIST_SAVED
                    // or ERROR broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify Audio Service of expanded playlist.
                    AudioService.notifyPlaylistExpanded(playlist);

                    //   - PLAYLIST_EXPANDED followed by PLAYLIST_SAVED (if saving requested)
                    if (playlist != null) {
                        Intent nextIntent = new Intent();
                        nextIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the static current playlist, so a later
                        // ACTION_SAVE writes it.
                        PlaylistManager.currentPlaylist = playlist;
                        nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(nextIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                        // savePlaylist method takes care of case if Playlist object not currently resident.
                    }
                }
                else {
                    // A null playlist with no expander failure, for instance after cancellation or
                    // without resources, ends as ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } // end of ACTION_EXPAND

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none exists, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel
            // reaches a loader or expander that is busy on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf() without a start id stops the service, which leads to onDestroy.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it; onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);

    }
}
