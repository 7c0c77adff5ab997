/*
 * Creates the player in onCreate and destroys it in onDestroy, so callers reach it only between
 * the two, through PlaybackServiceBinder. play and setMediaSource keep the current media in a
 * field and publish it, together with the playing channel, through the shared app container.
 * Screens register as hosts in a stack whose top one receives the video. Activity start and stop
 * calls count the started screens and tell the player when a surface is created or destroyed.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.AppContainer;
import ru.bellevio.android.iptv.common.player.channel.ChannelHolder;
import ru.bellevio.android.iptv.common.player.libvlc.LibVlcPlayer;
import ru.bellevio.android.iptv.common.player.media.DecoderMode;
import ru.bellevio.android.iptv.common.player.media.MediaSource;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;
import ru.bellevio.android.iptv.common.util.AppSettings;

/**
 * Plays media on its LibVLC player for as long as it lives, with or without a screen. The screens
 * attach as hosts; with none started the service is in the background and plays sound only.
 */
public class PlaybackService extends Service {

    /**
     * Ordered from oldest to newest; each host appears once, and the last one is current.
     */
    private final List<PlayerHost> hosts = new ArrayList<>();
    private LibVlcPlayer player;
    private MediaSource media;
    /**
     * Raised by onActivityStarted and lowered by onActivityStopped, so start and stop calls must
     * come in pairs.
     */
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new LibVlcPlayer(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new PlaybackServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        player.destroy();
        // Publishes null for both the media and the channel, so observers drop the state of the
        // destroyed player.
        setMediaSource(null);
        PlaybackServiceBinder.onDestroyed(this);
        super.onDestroy();
    }

    /** Makes the media current with its stored scale and ratio, and with start, plays it. */
    public void play(MediaSource source, boolean start) {
        setMediaSource(source);
        DecoderMode mode = source.getRequest().getDecoderMode();
        // The decoder mode gives the scale as a percentage, so 150 becomes 1.5.
        player.setScale(mode.getScale() / 100f);
        player.setAspectRatio(mode.getAspectRatio());
        // Without start, only the media, its scale and its ratio are set.
        if (start) player.start();
    }

    public void stop() {
        player.stop();
    }

    public MediaSource getCurrentMedia() {
        return media;
    }

    public PlayerController getPlayer() {
        return player;
    }

    public void setMediaSource(MediaSource source) {
        media = source;
        AppContainer container = AppContainer.getInstance();
        container.getCurrentMedia().setValue(source);
        // A channel with a negative id is published as a holder with a null channel, so observers
        // can tell that something is playing but not a listed channel; no media publishes null
        // itself.
        container.getPlayingChannel().setValue(source == null ? null : new ChannelHolder(
                source.getChannel().getId() < 0 ? null : source.getChannel()));
    }

    /** Tells the screens again of the current media. */
    public void refresh() {
        AppContainer.getInstance().getCurrentMedia().setValue(media);
    }

    public AppSettings getOptions() {
        return AppSettings.get(this);
    }

    public boolean isInBackground() {
        return startedActivities <= 0;
    }

    /** The host the player shows on: the last one added. */
    public PlayerHost getHost() {
        return hosts.isEmpty() ? null : hosts.get(hosts.size() - 1);
    }

    public void addPlayerHost(PlayerHost host) {
        // Removing first moves a host that is already present to the top instead of adding it
        // twice.
        hosts.remove(host);
        hosts.add(host);
        player.attachHost(host);
    }

    public void removePlayerHost(PlayerHost host) {
        // Only removing the current host detaches the video, and the previous host, if any, then
        // takes it over; removing any other host just drops it from the list.
        boolean current = host == getHost();
        hosts.remove(host);
        if (!current) return;
        player.detachHost();
        if (getHost() != null) player.attachHost(getHost());
    }

    public void addListener(PlayerListener listener) {
        player.getController().addListener(listener);
    }

    public void removeListener(PlayerListener listener) {
        player.getController().removeListener(listener);
    }

    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // The player hears of a surface for each started screen, matched by onSurfaceDestroyed
        // when that screen stops.
        player.onSurfaceCreated();
    }

    public void onActivityResumed(Activity activity) {
        player.onResume();
    }

    public void onActivityPaused(Activity activity) {
        player.onPause();
    }

    public void onActivityStopped(Activity activity) {
        startedActivities--;
        player.onSurfaceDestroyed();
    }
}
