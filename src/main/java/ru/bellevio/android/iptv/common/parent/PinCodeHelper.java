/*
 * Asks for a PIN in a dialog fragment and reports the outcome to a parcelable listener. show puts
 * the listener and the optional enable flag in the fragment's arguments, keeps arg in a plain
 * field, and shows the fragment under the tag "pin". When the dialog is built it reads the
 * settings once to choose create or enter mode. OK passes the typed text to onPin, while Cancel,
 * back-press or an outside tap report a cancel. onPin checks the length or the stored PIN, stores
 * a new PIN, applies the enable flag, and only then confirms.
 */
package ru.bellevio.android.iptv.common.parent;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import ke.mahiaini.android.iptv.pro.R;

/**
 * The PIN dialog. It asks the stored PIN, or a new one of 4 digits or more when none is stored;
 * a wrong PIN or Cancel changes nothing.
 */
public class PinCodeHelper {

    /** Parcelable, so that it is kept in the dialog's arguments. */
    public interface PinCodeDialogListener extends Parcelable {
        void onPinConfirmed(Object arg, Context context);
        void onPinCancelled(Object arg);
    }

    /**
     * Shows the dialog; arg goes to the listener (the activity once the dialog is re-created).
     * When enable is not null, parental control is set to it once the PIN is right.
     */
    public static void show(FragmentActivity activity, PinCodeDialogListener listener, Object arg,
                            Boolean enable, boolean cancelable) {
        PinCodeDialog dialog = new PinCodeDialog();
        Bundle args = new Bundle();
        args.putParcelable("listener", listener);
        // Only put in when enable is given, so containsKey in onPin can tell "leave parental
        // control as is" apart from false.
        if (enable != null) args.putBoolean("enable", enable);
        dialog.setArguments(args);
        // Kept outside the Bundle because it need not be parcelable, so it does not survive
        // re-creation of the fragment; arg() covers that case.
        dialog.arg = arg;
        dialog.setCancelable(cancelable);
        dialog.show(activity.getSupportFragmentManager(), "pin");
    }

    public static class PinCodeDialog extends AppCompatDialogFragment {

        Object arg;

        private PinCodeDialogListener listener() {
            return requireArguments().getParcelable("listener");
        }

        private Object arg() {
            // Falls back to the hosting activity whenever the field is null, whether after
            // re-creation or because show was given null.
            return arg != null ? arg : getActivity();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ParentalControlSettings settings = ParentalControlSettings.get(requireContext());
            // Decided once, when the dialog is built: true when no PIN is stored, which picks both
            // the title and the check onPin applies.
            final boolean create = !settings.hasPin();
            final EditText pin = new EditText(requireContext());
            pin.setId(R.id.pin);
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(create ? R.string.pin_create : R.string.pin_enter)
                    .setView(pin)
                    .setPositiveButton(android.R.string.ok,
                            (d, which) -> onPin(settings, create, pin.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, (d, which) -> listener().onPinCancelled(arg()))
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // A back-press or an outside tap, when the dialog is cancelable, ends up here and is
            // reported the same way as the Cancel button.
            super.onCancel(dialog);
            listener().onPinCancelled(arg());
        }

        private void onPin(ParentalControlSettings settings, boolean create, String pin) {
            // In create mode any entry of four or more characters passes, so "123" fails and
            // "1234" passes; in enter mode the text must match the stored PIN.
            if (create ? pin.length() < 4 : !settings.checkPin(pin)) {
                Toast.makeText(requireContext(), create ? R.string.pin_too_short : R.string.pin_wrong,
                        Toast.LENGTH_SHORT).show();
                // A failure is reported as a cancel, so callers handle a bad PIN the same way as
                // Cancel.
                listener().onPinCancelled(arg());
                return;
            }
            // The new PIN is stored before the enable flag is applied and before the listener
            // hears of success.
            if (create) settings.setPin(pin);
            if (requireArguments().containsKey("enable"))
                settings.setEnabled(requireArguments().getBoolean("enable"));
            listener().onPinConfirmed(arg(), requireContext());
        }
    }
}
