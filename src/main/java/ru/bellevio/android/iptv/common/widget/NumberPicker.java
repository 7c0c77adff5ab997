/*
 * Holds an integer bounded by a minimum and a maximum and writes it as text into the child
 * EditText numberpicker_input on each setValue. The setters for the bounds and wrap flag only
 * store them, so they must be set before setValue; changing them later does not re-check the
 * current value.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import ke.mahiaini.android.iptv.pro.R;

/**
 * A number between a minimum and a maximum, shown in its child EditText numberpicker_input.
 */
public class NumberPicker extends LinearLayout {

    private int minValue;
    private int maxValue;
    private int value;
    private boolean wrap;

    public NumberPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinValue(final int minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(final int maxValue) {
        this.maxValue = maxValue;
    }

    public void setWrapSelectorWheel(final boolean wrap) {
        this.wrap = wrap;
    }

    public int getValue() {
        return value;
    }

    /** A value past a bound stops at that bound, or with wrapping goes on from the other one. */
    public void setValue(final int value) {
        if (value > maxValue) {
            // Example with min 0 and max 9: 12 gives 0 with wrapping and 9 without; -3 gives 9
            // with wrapping and 0 without. Wrapping jumps to the other bound and does not carry
            // the excess.
            this.value = wrap ? minValue : maxValue;
        } else if (value < minValue) {
            this.value = wrap ? maxValue : minValue;
        } else {
            this.value = value;
        }
        ((EditText) findViewById(R.id.numberpicker_input)).setText(String.valueOf(this.value));
    }
}
