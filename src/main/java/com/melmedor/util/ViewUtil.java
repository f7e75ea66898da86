/*
 * Reads the default display's width in pixels into a fresh DisplayMetrics, through the activity's
 * window manager.
 */
package com.melmedor.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ViewUtil {

    // 窗口宽度，单位px
    public static int getWindowWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
}
