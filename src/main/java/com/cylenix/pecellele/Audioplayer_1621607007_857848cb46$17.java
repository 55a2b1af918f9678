package com.cylenix.pecellele;

final class Audioplayer_1621607007_857848cb46$17 implements TrackMetadataListener
{
    final Audioplayer_1621607007_857848cb46 outer;
    final AudioItem item;

    Audioplayer_1621607007_857848cb46$17(final Audioplayer_1621607007_857848cb46 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.outer.removeDialog(3);
        Audioplayer_1621607007_857848cb46.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        if (metadata != null) {
            this.outer.infoArtist = metadata.artist;
            this.outer.infoAlbum = metadata.album;
            this.outer.infoGenre = metadata.genre;
        }
        else {
            // Null metadata gives empty strings rather than nulls.
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLink = this.item.link;
        Audioplayer_1621607007_857848cb46.access$5100(this.outer);
        // All info fields are assigned before infoReady is set and showDialog(2) is called.
        this.outer.infoReady = true;
        Audioplayer_1621607007_857848cb46.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
