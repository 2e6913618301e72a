/*
 * Counts real listening time across every app's media sessions and logs each playing track to the
 * history. Once notification access connects the listener, it subscribes to active-session
 * changes, and each new session list replaces the set of controllers that share one callback.
 * Every playback, metadata or destroy event runs update. update finds the first playing
 * controller, closes the open listening span into Stats through flush, opens a new one, and
 * records title, artist, album and app label. playingSince is the shared span state, and
 * disconnecting closes the span and unregisters everything.
 */
package it.calvifen.app;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Conteggio reale dell'ascolto: vede OGNI app che riproduce (YouTube, Spotify, Chrome…),
 * non solo la musica locale. Funziona finché l'utente ha concesso l'accesso
 * alle notifiche, somma il tempo di riproduzione in Stats e annota i brani nella cronologia.
 */
public class MediaListener extends NotificationListenerService {

    /**
     * Kept so onListenerDisconnected can remove the sessions listener; it stays null if
     * onListenerConnected failed before assigning it.
     */
    private MediaSessionManager msm;
    /**
     * Controllers currently carrying cb. hook replaces the list wholesale, so a controller is
     * never registered twice.
     */
    private final List<MediaController> hooked = new ArrayList<>();
    /**
     * elapsedRealtime at which the open listening span began, or 0 when none is open. The
     * monotonic clock keeps wall-clock changes from distorting durations.
     */
    private long playingSince = 0;

    /**
     * One callback shared by all controllers. Every event just triggers a full re-scan, so the
     * order of events from different apps does not matter.
     */
    private final MediaController.Callback cb = new MediaController.Callback() {
        @Override public void onPlaybackStateChanged(PlaybackState s) { update(); }
        @Override public void onMetadataChanged(MediaMetadata m) { update(); }
        @Override public void onSessionDestroyed() { update(); }
    };
    private final MediaSessionManager.OnActiveSessionsChangedListener sessions =
            ctl -> hook(ctl);

    @Override public void onListenerConnected() {
        try {
            // Active sessions are readable only with notification access; without it the exception
            // is swallowed and nothing is tracked.
            msm = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
            ComponentName who = new ComponentName(this, MediaListener.class);
            msm.addOnActiveSessionsChangedListener(sessions, who);
            // Hooking the current list at once catches players that were already running before
            // the listener connected.
            hook(msm.getActiveSessions(who));
        } catch (Exception ignored) {}
    }

    @Override public void onListenerDisconnected() {
        // Closes the open span first, so time played up to the disconnect is still counted.
        flush(false);
        try { if (msm != null) msm.removeOnActiveSessionsChangedListener(sessions); } catch (Exception ignored) {}
        unhook();
    }

    private void unhook() {
        for (MediaController c : hooked) try { c.unregisterCallback(cb); } catch (Exception ignored) {}
        hooked.clear();
    }

    private void hook(List<MediaController> ctl) {
        // The listener receives the full list of active sessions rather than a delta, so the old
        // registrations are dropped before the new ones are made.
        unhook();
        if (ctl != null) for (MediaController c : ctl) {
            // A controller that rejects registration is left out of hooked, so update never
            // inspects it.
            try { c.registerCallback(cb); hooked.add(c); } catch (Exception ignored) {}
        }
        update();
    }

    /** Chiude il tratto di ascolto precedente sommandone la durata, e ne apre uno nuovo se si sta riproducendo. */
    private void flush(boolean nowPlaying) {
        long now = SystemClock.elapsedRealtime();
        // Example: a span opened at 10000 ms and closed at 70000 ms adds 60000 ms. Every update
        // closes and reopens the span, even while the same track plays, so time is added in
        // slices.
        if (playingSince > 0) Stats.played(this, now - playingSince);
        playingSince = nowPlaying ? now : 0;
    }

    private void update() {
        MediaController playing = null;
        for (MediaController c : hooked) {
            PlaybackState s = c.getPlaybackState();
            // Only the first playing controller in list order counts, so two apps playing at once
            // add the time once, not twice.
            if (s != null && s.getState() == PlaybackState.STATE_PLAYING) { playing = c; break; }
        }
        if (playing == null) { flush(false); return; }
        flush(true);
        MediaMetadata md = playing.getMetadata();
        // Without metadata the span is still open, but nothing is sent to the history.
        if (md == null) return;
        String title = md.getString(MediaMetadata.METADATA_KEY_TITLE);
        String artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
        if (artist == null) artist = md.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
        String album = md.getString(MediaMetadata.METADATA_KEY_ALBUM);
        String app = playing.getPackageName();
        try {
            PackageManager pm = getPackageManager();
            // Swaps the package name for the user-visible app label; if the lookup fails, the
            // package name is kept.
            app = pm.getApplicationLabel(pm.getApplicationInfo(app, 0)).toString();
        } catch (Exception ignored) {}
        Extras.historySee(this, title, artist, album, app, true);
    }
}
