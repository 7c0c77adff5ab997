/*
 * The screen feeds each touch event to handleTouchEvent. ACTION_DOWN records the start point, the
 * side, the current music volume and the window brightness. Each later move computes an absolute
 * value from those start values plus the vertical distance travelled, so the result does not drift
 * over the gesture. The overlay listener shows the new value as a percentage. Metrics must be set
 * before touches arrive and replaced through updateMetrics when the size or orientation changes,
 * since width and height come from them.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import ru.bellevio.android.iptv.common.BrightnessHelper;
import ru.bellevio.android.iptv.common.player.options.Overlay;
import ru.bellevio.android.iptv.common.player.options.PlayerOptions;

/**
 * Touch gestures on the player: a vertical swipe on the right half changes the volume, on the
 * left half the brightness (sides swapped right-to-left). The lock turns the gestures off.
 */
public class DisplayController implements PlayerOptions.SettingsListener {

    private final Activity activity;
    private final Overlay.OverlayListener overlay;
    private final boolean rtl;
    private final AudioManager audioManager;
    private final int touchSlop;
    private Metrics metrics;
    /**
     * Set through the settings listener; while it is true, every event returns false and nothing
     * changes.
     */
    private boolean locked;

    private float startX, startY;
    private boolean volumeSide, swiping;
    private int startVolume;
    private float startBrightness;

    public DisplayController(Activity activity, Overlay.OverlayListener overlay, Metrics metrics, boolean rtl) {
        this.activity = activity;
        this.overlay = overlay;
        this.metrics = metrics;
        this.rtl = rtl;
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void updateMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** True when the event belongs to a swipe. */
    public boolean handleTouchEvent(MotionEvent event) {
        if (locked)
            return false;
        boolean landscape = metrics.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The sides are swapped by orientation: a long side of 1920 and a short side of 1080 give
        // width 1920 and height 1080 in landscape, and the reverse otherwise.
        int width = landscape ? metrics.longSide : metrics.shortSide;
        int height = landscape ? metrics.shortSide : metrics.longSide;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // The comparison is flipped for rtl: on a screen 1920 wide, a touch at x 1200 is
                // on the volume side left-to-right and on the brightness side right-to-left.
                volumeSide = (startX > width / 2f) != rtl;
                swiping = false;
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                startBrightness = activity.getWindow().getAttributes().screenBrightness;
                // A negative window brightness means the window follows the system value, so the
                // system setting (0 to 255, or 128 if missing) is scaled to 0 to 1 and used as the
                // start.
                if (startBrightness < 0)
                    startBrightness = Settings.System.getInt(activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS, 128) / 255f;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = startY - event.getY();
                // A gesture starts only once the vertical travel reaches the touch slop and is at
                // least as large as the horizontal travel; after that every move counts, even
                // sideways ones.
                if (!swiping && (Math.abs(dy) < touchSlop || Math.abs(dy) < Math.abs(event.getX() - startX)))
                    return false;
                swiping = true;
                // Upward is positive because screen y grows downward; a swipe over the full height
                // is a change of 1.
                float change = dy / height;
                if (volumeSide) {
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // With max 15 and a start of 5, a swipe up half the height gives 5 +
                    // round(7.5) = 13, shown as 13 * 100 / 15 = 86 percent.
                    int volume = Math.max(0, Math.min(max, startVolume + Math.round(change * max)));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    overlay.showVolume(volume * 100 / max);
                } else {
                    // The floor of 0.01 keeps the window from being set to zero brightness;
                    // starting at 0.5, a swipe down 0.6 of the height gives 0.01, shown as 1.
                    float brightness = Math.max(0.01f, Math.min(1f, startBrightness + change));
                    BrightnessHelper.applyBrightness(activity, brightness);
                    overlay.showBrightness(Math.round(brightness * 100));
                }
                return true;
            default:
                // Up, cancel and other events stay consumed only if a swipe was under way; swiping
                // is reset only on the next down.
                return swiping;
        }
    }

    /** The display's size: its long and short side in pixels and its orientation. */
    public static class Metrics {
        final int longSide;
        final int shortSide;
        final int orientation;

        public Metrics(DisplayMetrics displayMetrics, int longSide, int shortSide, int orientation) {
            this.longSide = longSide;
            this.shortSide = shortSide;
            this.orientation = orientation;
        }
    }
}
