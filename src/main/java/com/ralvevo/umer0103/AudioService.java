package com.ralvevo.umer0103;

/**
 * The app's audio service as far as the playlist manager needs it: it is told which playlist is
 * current.
 */
public final class AudioService {
    /**
     * Volatile, because the playlist manager's worker thread writes it.
     */
    private static volatile Playlist currentPlaylist;

    static void notifyPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
