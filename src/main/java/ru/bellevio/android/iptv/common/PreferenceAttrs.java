package ru.bellevio.android.iptv.common;

import ke.mahiaini.android.iptv.pro.R;

/**
 * Attribute sets of the app's own preferences, declared in res/values/attrs.xml.
 */
public class PreferenceAttrs {

    /** aapt orders it by name: defaultValue, maxValue, maxValueKey, minValue, minValueKey. */
    public static final int[] NUMBER_PICKER_PREFERENCE = R.styleable.NumberPickerPreference;
}
