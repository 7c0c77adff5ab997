/*
 * Static fields hold the single service connection, the bound service and the callbacks waiting
 * for it. All screens therefore share one binding, made through the application context. whenBound
 * queues callbacks until onServiceConnected runs them in order. onDestroyed resets all of it, so
 * the next call binds again.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * The playback service's binder, and the app's one binding to it: callers get the service once it
 * is bound.
 */
public class PlaybackServiceBinder extends Binder {

    private static PlaybackService service;
    private static ServiceConnection connection;
    private static final List<Consumer<PlaybackService>> pending = new ArrayList<>();

    private final PlaybackService boundService;

    PlaybackServiceBinder(PlaybackService service) {
        boundService = service;
    }

    /** The bound service, or null before it is bound. */
    public static PlaybackService getService() {
        return service;
    }

    /** Calls back with the service: at once if bound, else once bound (binding if need be). */
    public static void whenBound(Context context, Consumer<PlaybackService> consumer) {
        if (service != null) {
            consumer.accept(service);
            return;
        }
        pending.add(consumer);
        // A connection already exists, so binding is under way and the queued callback waits for
        // it.
        if (connection != null) return;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A binder of another type is ignored, and the callbacks stay queued.
                if (!(binder instanceof PlaybackServiceBinder)) return;
                service = ((PlaybackServiceBinder) binder).boundService;
                // The list is copied and cleared before the loop, so a callback that calls
                // whenBound again gets the service at once instead of changing the list mid-loop.
                List<Consumer<PlaybackService>> callbacks = new ArrayList<>(pending);
                pending.clear();
                for (Consumer<PlaybackService> callback : callbacks) callback.accept(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The connection is kept, so a later reconnect of the same binding reaches
                // onServiceConnected again.
                service = null;
            }
        };
        // The application context keeps the binding independent of any one screen.
        Context app = context.getApplicationContext();
        app.bindService(new Intent(app, PlaybackService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** The service is gone: a later call binds anew. */
    static void onDestroyed(PlaybackService destroyed) {
        // A destroy call for an instance other than the bound one leaves the current binding
        // alone.
        if (service != destroyed) return;
        service = null;
        connection = null;
        pending.clear();
    }
}
