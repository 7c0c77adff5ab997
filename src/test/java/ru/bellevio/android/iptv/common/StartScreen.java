/*
 * Starts an app activity under Robolectric the way a device would and prints the visible text of
 * its window, either as a command run through surefire or as a helper the player tests call. start
 * brings up the content provider, builds the playback service and registers its binder so the
 * activity's bindService reaches it, then launches the activity, idles the main looper, fires
 * surfaceCreated on every SurfaceView and idles one second more. Each controller is kept in a
 * static list so stopAll can tear the screens down and then destroy the service. Tests call
 * stopAll after every run so the next one starts with nothing left over.
 */
package ru.bellevio.android.iptv.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.PlaybackServiceBinder;
import ru.bellevio.android.iptv.common.provider.IptvContract;

/**
 * The start command: with Robolectric as the host, starts the activity named by -Dscreen (a class
 * under ru.bellevio.android.iptv.common) with -Ddata as its intent data, and prints what it shows.
 * Not a test: surefire runs it only when named with -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // The screen property is a class name relative to the common package. A missing property
        // is concatenated as "null" and ends in ClassNotFoundException, and a non-Activity class
        // fails in asSubclass.
        Activity activity = start(Class.forName("ru.bellevio.android.iptv.common." + System.getProperty("screen"))
                .asSubclass(Activity.class), System.getProperty("data"));
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        PlaybackService service = PlaybackServiceBinder.getService();
        // The player line is printed only when the service exists and holds current media; the
        // player is read through BaseCastPlayer to reach its controller's state.
        if (service != null && service.getCurrentMedia() != null)
            System.out.println("player: " + ((ru.bellevio.android.iptv.common.chromecast.player.BaseCastPlayer)
                    service.getPlayer()).getController().getState() + " " + service.getCurrentMedia().getUri());
    }

    /**
     * Starts the activity as the device would: the provider and the playback service are up first,
     * and the video surfaces the activity adds are created.
     */
    public static <T extends Activity> T start(Class<T> screen, String data) {
        Application app = RuntimeEnvironment.getApplication();
        // A provider client is acquired and closed at once, so the provider is reached before the
        // activity starts.
        app.getContentResolver().acquireContentProviderClient("ke.mahiaini.android.iptv.pro.provider").close();
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        // Maps the service's component to its binder, so a bindService for PlaybackService
        // connects to this one instance instead of building another.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(new Intent()));
        Intent intent = new Intent(app, screen);
        if (data != null) intent.setData(Uri.parse(data));
        // setup() drives the activity through create, start, resume and making it visible before
        // returning.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        T activity = controller.get();
        // Runs what the setup posted to the main looper, so views added there are in the tree
        // before the surface walk.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's fake holders create no surfaces by themselves, so a player waiting on
        // surfaceCreated would never load without this.
        createSurfaces(activity.getWindow().getDecorView());
        // One second of simulated time lets delayed work scheduled from the surface callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Closes what start opened, as leaving the app would: the screens, then the service. */
    public static void stopAll() {
        // Lifecycle order is pause, stop, destroy. The list is cleared so a later stopAll does not
        // destroy the same screens twice.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
        started.clear();
        // The service is destroyed last, after the screens that use it.
        if (PlaybackServiceBinder.getService() != null) PlaybackServiceBinder.getService().onDestroy();
    }

    /**
     * Walks the view tree depth-first and calls surfaceCreated on every callback of each
     * SurfaceView's holder, which must be Robolectric's FakeSurfaceHolder for the cast. Calling it
     * again calls the callbacks again.
     */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
                callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Prints the non-empty text of every shown TextView, depth-first; a view that is not shown is
     * skipped together with all its children.
     */
    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
