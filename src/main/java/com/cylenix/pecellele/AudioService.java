package com.cylenix.pecellele;

/**
 * Holds the playlist shared with the player. The player itself is not part of this program: only
 * the playlist that the PlaylistManager services hand over is kept here.
 */
public final class AudioService {
    /** The playlist last handed over by a PlaylistManager. */
    static volatile Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        setSharedPlaylist(playlist);
    }
}
