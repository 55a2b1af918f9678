package com.cylenix.pecellele;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    /** True for a screen of the large or extra large size class. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
