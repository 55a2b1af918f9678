package com.cylenix.pecellele;

final class Audioplayer_1621607007_857848cb46$16 implements TrackInfoLoader.Listener
{
    final Audioplayer_1621607007_857848cb46 outer;
    final AudioItem item;

    Audioplayer_1621607007_857848cb46$16(final Audioplayer_1621607007_857848cb46 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        // Passes both the item and the loaded track info to the outer class.
        Audioplayer_1621607007_857848cb46.access$3300(this.outer, this.item, trackInfo);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 update lastMessage; all other status codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastMessage = message;
        }
    }
}
