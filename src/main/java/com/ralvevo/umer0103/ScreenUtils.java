package com.ralvevo.umer0103;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils
{
    /**
     * A tablet's smallest screen width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width in pixels when held upright, that is its shorter side.
     */
    public static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side gives the same width in portrait and landscape: 1080 for both 1080x1920
        // and 1920x1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
