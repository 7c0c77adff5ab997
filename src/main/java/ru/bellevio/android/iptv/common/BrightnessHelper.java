/*
 * Overrides the screen brightness for one activity's window only, leaving the system setting
 * alone.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets the brightness of an activity's window.
 */
public class BrightnessHelper {

    /** brightness: 0 to 1, or a negative value for the system brightness. */
    public static void applyBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        // Changed attributes take effect only once they are set back on the window.
        activity.getWindow().setAttributes(lp);
    }
}
