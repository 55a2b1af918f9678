package com.cylenix.pecellele;

final class Audioplayer_1621607007_857848cb46$18 implements Runnable
{
    final Audioplayer_1621607007_857848cb46 outer;
    final AudioItem item;

    Audioplayer_1621607007_857848cb46$18(final Audioplayer_1621607007_857848cb46 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same result as the metadata callback with no metadata: only the title and link are
        // filled.
        this.outer.removeDialog(3);
        Audioplayer_1621607007_857848cb46.access$5300(this.outer);
        Audioplayer_1621607007_857848cb46.access$5500(this.outer);
        // These fields are assigned after access$5500 here, unlike in the metadata callback.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoLink = this.item.link;
        Audioplayer_1621607007_857848cb46.access$5100(this.outer);
        this.outer.infoReady = true;
        this.outer.showDialog(2);
    }
}
