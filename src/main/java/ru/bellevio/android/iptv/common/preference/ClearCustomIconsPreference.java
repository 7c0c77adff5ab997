/*
 * Adds a settings entry whose confirmed dialog deletes every custom channel icon through
 * CustomIconsRepository and then shows a long toast; a cancelled or dismissed dialog changes
 * nothing.
 */
package ru.bellevio.android.iptv.common.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.provider.CustomIconsRepository;

/**
 * Clear All Custom Icons
 */
public class ClearCustomIconsPreference extends DialogPreference {

    public ClearCustomIconsPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // A resource id of 0 removes the widget area, so the row shows only its title and summary.
        setWidgetLayoutResource(0);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        if (positiveResult) {
            Context context = getContext();
            new CustomIconsRepository(context).clearCustomIcons();

            Toast.makeText(context, R.string.preference_clear_custom_icons_done, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
