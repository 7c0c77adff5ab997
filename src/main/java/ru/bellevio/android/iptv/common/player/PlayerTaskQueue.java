/*
 * Callers post typed callbacks, and each becomes a main-looper message. The message's what is the
 * task type's ordinal and its obj is the callback. Tasks therefore run in posting order on the
 * main thread, and all pending tasks of one type can be removed together.
 */
package ru.bellevio.android.iptv.common.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the player's tasks one by one on the main looper, in the order posted.
 */
public class PlayerTaskQueue {

    public interface PlayerTaskCallback {
        void execute(PlayerAction action);
    }

    /**
     * values()[what] turns a message back into its type, which works only because post and
     * postDelayed always use a PlayerTaskType ordinal as what. Returning true marks the message as
     * handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        ((PlayerTaskCallback) msg.obj).execute(new PlayerAction(PlayerTaskType.values()[msg.what]));
        return true;
    });

    public void post(PlayerTaskType type, PlayerTaskCallback callback) {
        postDelayed(type, callback, 0);
    }

    public void postDelayed(PlayerTaskType type, PlayerTaskCallback callback, long delayMs) {
        // A delay of 0 still queues the message behind those already due; it does not run inline.
        handler.sendMessageDelayed(handler.obtainMessage(type.ordinal(), callback), delayMs);
    }

    /** Drops every pending task of this kind. */
    public void cancel(PlayerTaskType type) {
        // Removal matches on what alone, so it drops queued tasks of that type posted by every
        // caller. A task that is already running is not affected.
        handler.removeMessages(type.ordinal());
    }
}
