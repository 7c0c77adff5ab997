/*
 * Holds a channel's scale and aspect ratio, either read from a channel query row or built by hand.
 * The DecoderListener enum gives each ratio the string that is stored and passed on. fromCursor
 * copes with missing columns: a missing or null scale becomes 100, and a missing or unknown ratio
 * becomes DEFAULT.
 */
package ru.bellevio.android.iptv.common.player.media;

import android.database.Cursor;

/**
 * A channel's stored video settings: scale in percent (100 = fit) and aspect ratio.
 */
public class DecoderMode {

    private int scale;
    private DecoderListener aspectRatio;

    public DecoderMode(int scale, DecoderListener aspectRatio) {
        this.scale = scale;
        this.aspectRatio = aspectRatio;
    }

    /** The video settings of a channel query row: scale (100 when unset) and aspect ratio. */
    public static DecoderMode fromCursor(Cursor cursor) {
        int scaleIndex = cursor.getColumnIndex("scale");
        int ratioIndex = cursor.getColumnIndex("aspect_ratio");
        // getColumnIndex returns -1 for a column the query lacks, and checking it first keeps
        // getInt and getString from being called with that index.
        return new DecoderMode(
                scaleIndex < 0 || cursor.isNull(scaleIndex) ? 100 : cursor.getInt(scaleIndex),
                DecoderListener.fromValue(ratioIndex < 0 ? null : cursor.getString(ratioIndex)));
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public DecoderListener getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(DecoderListener aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** An aspect ratio; its value is what LibVLC and video_preferences.aspect_ratio take. */
    public enum DecoderListener {
        /**
         * DEFAULT has a null value, so fromValue never matches it directly and returns it only as
         * the fallback.
         */
        DEFAULT(null), RATIO_16_9("16:9"), RATIO_4_3("4:3"), RATIO_16_10("16:10"), RATIO_2_1("2:1"),
        RATIO_221_100("2.21:1"), RATIO_5_4("5:4");

        private final String value;

        DecoderListener(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The ratio stored under this value; DEFAULT for null or an unknown value. */
        public static DecoderListener fromValue(String value) {
            for (DecoderListener ratio : values()) {
                // Example: fromValue("4:3") returns RATIO_4_3, while fromValue("4:5") or
                // fromValue(null) returns DEFAULT.
                if (ratio.value != null && ratio.value.equals(value)) return ratio;
            }
            return DEFAULT;
        }
    }
}
