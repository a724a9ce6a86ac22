/*
 * Window helpers for a full-screen game. openFullScreenMode changes window flags and, on API 28
 * and later, the cutout mode. hasNotchInScreen reads the cutout from the decor view's insets, and
 * getNotchSize reads the system status bar dimension.
 */
package com.zenrotix.n3d;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * Full-screen mode and the display cutout ("notch") of the screen.
 */
public class NotchUtil {

    /** Full screen, laid out into the cutout area; call before setContentView. */
    public static void openFullScreenMode(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // SHORT_EDGES lets the content extend into a cutout on the short edges of the screen.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        }
    }

    public static boolean hasNotchInScreen(Context context, Activity activity) {
        // Below API 28 the answer is always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null) {
            return false;
        }
        View decor = activity.getWindow().getDecorView();
        // These insets are null until the decor view is attached to a window, so a call made too
        // early returns false.
        WindowInsets insets = decor.getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        // A cutout with no bounding rects counts as no notch.
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    /** The notch height in pixels, which is the status bar height. */
    public static int getNotchSize(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension does not exist, and the method then returns
        // 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
