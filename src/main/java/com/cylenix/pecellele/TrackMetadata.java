package com.cylenix.pecellele;

/**
 * What the track info dialog shows of a track's tag.
 */
public class TrackMetadata {
    String artist;
    String album;
    String genre;

    /** Artist, album and genre are the tag's TPE1, TALB and TCON frames. */
    TrackMetadata(TrackInfo info) {
        artist = info.frames.get("TPE1");
        album = info.frames.get("TALB");
        genre = info.frames.get("TCON");
    }
}
