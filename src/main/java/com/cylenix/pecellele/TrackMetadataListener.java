/*
 * Receives the artist, album and genre read from a track's tag.
 */
package com.cylenix.pecellele;

public interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}
