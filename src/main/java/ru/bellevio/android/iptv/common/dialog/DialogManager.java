/*
 * Queues dialogs while its activity is paused and shows them on resume; the activity must call
 * resume and pause from its own lifecycle.
 */
package ru.bellevio.android.iptv.common.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an activity's dialogs. While the activity is paused (and before its first resume) a
 * dialog is kept back, since its state may already be saved, and is shown on the next resume.
 */
public class DialogManager {

    private final FragmentManager fragmentManager;
    private final List<DialogFragment> pending = new ArrayList<>();
    private boolean paused = true;

    public DialogManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void show(DialogFragment dialog) {
        if (paused)
            pending.add(dialog);
        else
            dialog.show(fragmentManager, dialog.getClass().getSimpleName());
    }

    public void resume() {
        paused = false;
        // The queue is copied and cleared first, so each dialog is shown once even though show is
        // called again from the loop.
        List<DialogFragment> dialogs = new ArrayList<>(pending);
        pending.clear();
        for (DialogFragment dialog : dialogs)
            show(dialog);
    }

    public void pause() {
        paused = true;
    }
}
