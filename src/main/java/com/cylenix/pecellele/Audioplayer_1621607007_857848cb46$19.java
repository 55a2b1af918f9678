package com.cylenix.pecellele;

import android.widget.Toast;

final class Audioplayer_1621607007_857848cb46$19 implements Runnable
{
    final Audioplayer_1621607007_857848cb46 outer;

    Audioplayer_1621607007_857848cb46$19(final Audioplayer_1621607007_857848cb46 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
