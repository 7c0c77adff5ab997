/*
 * Builds the player options dialog in code: a seek bar for the channel's scale, a radio group of
 * aspect ratios and, when a lock listener is registered, a gesture lock check box.
 * SettingsCallbacks and SettingsListener are fetched from the ServiceLocator each time the dialog
 * is created. Every pick is passed straight to them, and the scale shown is re-read from the
 * callbacks rather than kept locally. The OK button has no listener of its own and only closes the
 * dialog, since each change is already applied.
 */
package ru.bellevio.android.iptv.common.player.options;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ke.mahiaini.android.iptv.pro.R;

import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.ServiceLocator;

/**
 * The player options dialog: scale and aspect ratio of the current channel, applied as they are
 * picked, and the gesture lock. It reaches the player screen through the SettingsCallbacks and
 * SettingsListener registered in the ServiceLocator.
 */
public class PlayerOptions extends DialogFragment {

    /** Scale steps in percent: 50 to 300. */
    private static final int MIN_SCALE = 50, STEP = 10, MAX_SCALE = 300;

    /** The current channel's video settings. */
    public interface SettingsCallbacks {
        int getScale();

        void setScale(int val);

        DecoderMode.DecoderListener getAspectRatio();

        void setAspectRatio(DecoderMode.DecoderListener val);

        void setListener(AppSettings.Listener listener);

        AppSettings.Listener getListener();
    }

    /** The touch gestures' lock. */
    public interface SettingsListener {
        boolean isLocked();

        void setLocked(boolean locked);
    }

    /**
     * Set in onCreateDialog and used by the listeners and showScale, so neither may run before
     * that.
     */
    private SettingsCallbacks callbacks;
    private SeekBar scaleBar;
    private TextView scaleLabel;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        callbacks = ServiceLocator.get(SettingsCallbacks.class);
        final SettingsListener listener = ServiceLocator.get(SettingsListener.class);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        scaleLabel = new TextView(context);
        layout.addView(scaleLabel);
        scaleBar = new SeekBar(context);
        // (300 - 50) / 10 gives positions 0 to 25, where position p means 50 + 10p percent; 100
        // percent is position 5.
        scaleBar.setMax((MAX_SCALE - MIN_SCALE) / STEP);
        layout.addView(scaleBar);
        showScale();
        scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves by the user are applied. The setProgress call in showScale also fires
                // this listener, with fromUser false, and is not written back.
                if (fromUser) {
                    callbacks.setScale(MIN_SCALE + progress * STEP);
                    showScale();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        TextView ratioLabel = new TextView(context);
        ratioLabel.setText(R.string.player_options_aspect_ratio);
        layout.addView(ratioLabel);
        final RadioGroup ratios = new RadioGroup(context);
        DecoderMode.DecoderListener current = callbacks.getAspectRatio();
        for (DecoderMode.DecoderListener ratio : DecoderMode.DecoderListener.values()) {
            RadioButton button = new RadioButton(context);
            // Ids are the ordinal plus one, so they start at 1; onCheckedChanged subtracts one to
            // get the enum back, so id 3 is RATIO_4_3.
            button.setId(ratio.ordinal() + 1);
            button.setText(ratio.getValue() == null ? getString(R.string.player_options_default) : ratio.getValue());
            ratios.addView(button);
        }
        // A null ratio from the callbacks is shown as DEFAULT. Checking before the listener is
        // attached keeps this first check from being sent back as a pick.
        ratios.check((current == null ? DecoderMode.DecoderListener.DEFAULT : current).ordinal() + 1);
        ratios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A new ratio resets the scale.
                callbacks.setAspectRatio(DecoderMode.DecoderListener.values()[checkedId - 1]);
                // The bar and label are refreshed from getScale, so they show the scale as the
                // callbacks left it.
                showScale();
            }
        });
        layout.addView(ratios);

        // The lock box is left out entirely when no SettingsListener is registered.
        if (listener != null) {
            CheckBox lock = new CheckBox(context);
            lock.setText(R.string.player_options_lock);
            lock.setChecked(listener.isLocked());
            lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.setLocked(isChecked);
                }
            });
            layout.addView(lock);
        }

        return new AlertDialog.Builder(context)
                .setTitle(R.string.player_options)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    private void showScale() {
        int scale = callbacks.getScale();
        // Example: 150 gives progress (150 - 50) / 10 = 10. A value off the 10-percent step is
        // truncated, so 155 also gives 10 while the label reads 155.
        scaleBar.setProgress((scale - MIN_SCALE) / STEP);
        scaleLabel.setText(getString(R.string.player_options_scale, scale));
    }
}
