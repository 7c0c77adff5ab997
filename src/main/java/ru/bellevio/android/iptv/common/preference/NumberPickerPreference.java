/*
 * Adds a dialog preference that stores one integer chosen with a NumberPicker. The bounds come
 * from XML attributes. Either bound can be replaced when the dialog opens by an int read from
 * shared preferences under a key also named in XML, so one setting can limit another. The picker
 * starts at the persisted value or the XML default, and typing is disabled. While the dialog is
 * open, D-pad up and down step the value, and only a positive close writes it back.
 */
package ru.bellevio.android.iptv.common.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    private final int maxValue;
    private final int minValue;
    private final int defaultValue;
    private String maxValueKey;
    private String minValueKey;
    /**
     * Set in onCreateDialogView and read by the key listener and onDialogClosed, so both depend on
     * the dialog view having been created first.
     */
    private NumberPicker numberPicker;

    /** The maximum defaults to 5, the minimum to 0 and the default value to the minimum. */
    public NumberPickerPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.NumberPickerPreference, 0, 0);
        // The key attributes may be absent, leaving the fields null.
        this.maxValueKey = attributes.getString(R.styleable.NumberPickerPreference_maxValueKey);
        this.minValueKey = attributes.getString(R.styleable.NumberPickerPreference_minValueKey);
        this.maxValue = attributes.getInt(R.styleable.NumberPickerPreference_maxValue, 5);
        this.minValue = attributes.getInt(R.styleable.NumberPickerPreference_minValue, 0);
        // The default falls back to the minimum read on the line above, so minValue must be
        // assigned before this line.
        this.defaultValue = attributes.getInt(R.styleable.NumberPickerPreference_defaultValue, minValue);
        attributes.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        int maxValue = this.maxValue;
        int minValue = this.minValue;

        // Reading the bounds here rather than in the constructor picks up changes made to the
        // other setting after this preference was built. A key that holds no stored int yields the
        // XML bound.
        if (this.maxValueKey != null) {
            maxValue = getSharedPreferences().getInt(this.maxValueKey, this.maxValue);
        }

        if (this.minValueKey != null) {
            minValue = getSharedPreferences().getInt(this.minValueKey, this.minValue);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialog = inflater.inflate(R.layout.dialog_number_picker, null);
        this.numberPicker = dialog.findViewById(R.id.number_picker);
        this.numberPicker.setMaxValue(maxValue);
        this.numberPicker.setMinValue(minValue);
        // Shows the stored value, or defaultValue when nothing has been persisted yet.
        this.numberPicker.setValue(getPersistedInt(this.defaultValue));
        this.numberPicker.setWrapSelectorWheel(false);

        // disable editing
        EditText numberPickerInput = this.numberPicker.findViewById(R.id.numberpicker_input);
        // With no cursor and no focus the number cannot be typed, so it changes only through the
        // picker or the D-pad.
        numberPickerInput.setCursorVisible(false);
        numberPickerInput.setFocusable(false);
        numberPickerInput.setFocusableInTouchMode(false);
        return dialog;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            this.persistInt(this.numberPicker.getValue());
        }
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Only key-down events act, so one press steps the value once: down adds 1 and up
                // subtracts 1, e.g. 3 becomes 4 on DPAD_DOWN. Other keys return false and keep
                // their default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            NumberPickerPreference.this.numberPicker.setValue(NumberPickerPreference.this.numberPicker.getValue() + 1);
                            return true;
                        case KeyEvent.KEYCODE_DPAD_UP:
                            NumberPickerPreference.this.numberPicker.setValue(NumberPickerPreference.this.numberPicker.getValue() - 1);
                            return true;
                    }
                }
                return false;
            }
        });
    }
}
