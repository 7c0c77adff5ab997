/*
 * Classifies a LibVLC question dialog by its title alone, so any other title, including a null
 * one, is Other.
 */
package ru.bellevio.android.iptv.common.player.dialog;

import org.videolan.libvlc.Dialog;

/**
 * Tells LibVLC's questions apart.
 */
public class VlcDialogs {

    public enum Type {
        PerformanceWarning, Other
    }

    /** LibVLC titles its warning that the device cannot decode in time "Performance warning". */
    public static Type getType(Dialog.QuestionDialog dialog) {
        return "Performance warning".equalsIgnoreCase(dialog.getTitle()) ? Type.PerformanceWarning : Type.Other;
    }
}
