/*
 * Collects digits into a string that starts from the opening key and shows it in a large text
 * view. Each new digit reschedules a single finishing runnable. finish is triggered by whichever
 * comes first: Enter, the timer, or reaching maxDigits. It cancels the pending runnable, parses
 * the digits, tells the target fragment and dismisses the dialog.
 */
package ru.bellevio.android.iptv.common.player.input;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Takes a channel number from the digit keys. Args: "keyCode", the first digit's key, and
 * "maxDigits". The number goes to the target fragment, as Listener, once maxDigits digits are in,
 * on Enter, or 2 s after the last digit.
 */
public class ChannelNumberDialog extends DialogFragment {

    private static final long TIMEOUT = 2000;

    /** Told of the number typed. */
    public interface Listener {
        void onChannelNumber(int number);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable, so that removeCallbacks cancels exactly the pending finish before each
     * reschedule.
     */
    private final Runnable done = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };
    private String digits = "";
    private int maxDigits;
    private TextView text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxDigits = requireArguments().getInt("maxDigits");
        // The opening key's code minus KEYCODE_0 gives its digit, so KEYCODE_7 yields 7; this
        // relies on keyCode being a digit key.
        digits = String.valueOf(requireArguments().getInt("keyCode") - KeyEvent.KEYCODE_0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        text = new TextView(requireContext());
        text.setTextSize(48);
        text.setText(digits);
        Dialog dialog = new AlertDialog.Builder(requireContext()).setView(text).create();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Only key-down events count, so each press adds one digit instead of two.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                    // Appending an int to a String adds its decimal form, so 1 followed by 2 makes
                    // 12.
                    digits += keyCode - KeyEvent.KEYCODE_0;
                    text.setText(digits);
                    schedule();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    finish();
                    return true;
                }
                return false;
            }
        });
        // Starts the timer for the opening digit; if maxDigits is 1 or less, the finish is due at
        // once.
        schedule();
        return dialog;
    }

    private void schedule() {
        handler.removeCallbacks(done);
        // Due at once when the digit count reaches maxDigits, otherwise after TIMEOUT. With
        // maxDigits 3, the digits 12 wait 2 s, while 123 finish immediately.
        handler.postDelayed(done, digits.length() >= maxDigits ? 0 : TIMEOUT);
    }

    private void finish() {
        handler.removeCallbacks(done);
        // A missing target, or one that is not a Listener, still dismisses the dialog without
        // reporting a number.
        Listener listener = getTargetFragment() instanceof Listener ? (Listener) getTargetFragment() : null;
        if (listener != null)
            listener.onChannelNumber(Integer.parseInt(digits));
        // The state-loss variant lets the dialog dismiss even when the timer fires after the
        // host's state was saved.
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // Removing the pending callback stops finish from running after the fragment is destroyed.
        handler.removeCallbacks(done);
        super.onDestroy();
    }
}
