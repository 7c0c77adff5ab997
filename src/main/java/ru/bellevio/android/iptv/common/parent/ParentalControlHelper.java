/*
 * Routes a parental-control on/off request through the PIN dialog shown by PinCodeHelper on the
 * given activity.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import ru.bellevio.android.iptv.common.ChannelCallbacks;

/**
 * Puts parental-control changes behind the PIN.
 */
public class ParentalControlHelper {

    private final ChannelCallbacks callbacks;
    /**
     * Must be a FragmentActivity, since toggle casts it.
     */
    private final Context context;

    /** context is the activity that shows the PIN dialog. */
    public ParentalControlHelper(ChannelCallbacks callbacks, Context context) {
        this.callbacks = callbacks;
        this.context = context;
    }

    /**
     * Asks the PIN (a new one when settings hold none); once it is right, parental control is set
     * to enable and the listener gets the callbacks. cancelable lets Back close the dialog.
     */
    public void toggle(ParentalControlSettings settings, boolean enable,
                       PinCodeHelper.PinCodeDialogListener listener, boolean cancelable) {
        // The callbacks travel to the dialog as its argument, and enable goes with them for the
        // dialog to apply.
        PinCodeHelper.show((FragmentActivity) context, listener, callbacks, enable, cancelable);
    }
}
