/* Stand-in of LibVLC (org.videolan.libvlc): the dialogs LibVLC asks the app to show. */
package org.videolan.libvlc;

/**
 * A dialog of LibVLC. The stand-in raises none, so it never calls the registered callbacks.
 */
public abstract class Dialog {

    public interface Callbacks {
        void onDisplay(ErrorMessage dialog);

        void onDisplay(LoginDialog dialog);

        void onDisplay(QuestionDialog dialog);

        void onDisplay(ProgressDialog dialog);

        void onCanceled(Dialog dialog);

        void onProgressUpdate(ProgressDialog dialog);
    }

    private final String title;
    private final String text;

    Dialog(String title, String text) {
        this.title = title;
        this.text = text;
    }

    /**
     * Keeps nothing, so passing null unregisters nothing either, whereas LibVLC stores the
     * callbacks for that instance.
     */
    public static void setCallbacks(LibVLC libVLC, Callbacks callbacks) {
    }

    /** What the app attached to the dialog; none here. */
    public Object getContext() {
        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public static class ErrorMessage extends Dialog {
        ErrorMessage(String title, String text) {
            super(title, text);
        }
    }

    public static class LoginDialog extends Dialog {
        LoginDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class QuestionDialog extends Dialog {
        QuestionDialog(String title, String text) {
            super(title, text);
        }
    }

    public static class ProgressDialog extends Dialog {
        ProgressDialog(String title, String text) {
            super(title, text);
        }
    }
}
