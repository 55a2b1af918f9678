package com.cylenix.pecellele;

/**
 * One track of a playlist: its link (the media file) with the title, description and type that
 * the playlist gives it.
 */
public class AudioItem {
    String link;
    String title;
    String description;
    String trackType;

    AudioItem(String link, String title, String description, String trackType) {
        this.link = link;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
