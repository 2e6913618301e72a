/*
 * Runs a sleep timer whose state is a JSON object kept in Store. start, add and cancel rewrite
 * that object and set or clear one wake-up alarm through the shared PendingIntent. Every change
 * then goes through changed, which refreshes the countdown notification, the TimerTile and the
 * widgets. When the alarm fires, onReceive reads the saved object on a background thread. It can
 * lower the music stream in ten one-second steps, then sends a pause command, puts the volume back
 * and clears the timer. Because every call builds the same PendingIntent, a new start replaces an
 * earlier alarm rather than adding a second one.
 */
package it.calvifen.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.service.quicksettings.TileService;

import org.json.JSONObject;

/**
 * Timer di spegnimento: salvato in Store ("timer", con ends_at), allo scadere
 * abbassa piano il volume (se scelto), mette in pausa e rimette il volume com'era.
 */
public class SleepTimer extends BroadcastReceiver {

    /**
     * onReceive checks for this action and ignores any other broadcast that reaches this receiver.
     */
    static final String ACT_FIRE = "it.calvifen.app.TIMER";
    static final int NOTIF_ID = 77;
    /**
     * With 10 steps of 1000 ms, the fade lasts about 10 s before the pause.
     */
    static final int FADE_STEPS = 10;       // passi della dissolvenza
    static final long FADE_STEP_MS = 1000;  // fra un passo e l'altro

    /**
     * Request code 7 and the same explicit intent give a matching PendingIntent on every call, so
     * save re-schedules and cancel removes the one existing alarm.
     */
    static PendingIntent pending(Context c) {
        return PendingIntent.getBroadcast(c, 7, new Intent(c, SleepTimer.class).setAction(ACT_FIRE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void start(Context c, double minutes, boolean fade, String stopRadio) {
        try {
            JSONObject t = new JSONObject();
            // Minutes may be fractional: 1.5 minutes rounds to 90000 ms after now.
            t.put("ends_at", System.currentTimeMillis() + Math.round(minutes * 60000));
            t.put("fade", fade);
            // A null stopRadio is stored as an empty string, so the key is present whenever start
            // succeeds.
            t.put("stop_radio", stopRadio == null ? "" : stopRadio);
            save(c, t);
        } catch (Exception ignored) {}
    }

    /** Allunga il timer in corso; senza timer ne avvia uno. */
    static void add(Context c, int minutes) {
        JSONObject t = new Store(c).timer();
        // With no saved timer, add starts a fresh one of the given length with fade on.
        if (t == null) { start(c, minutes, true, ""); return; }
        try {
            // Extends from the stored end, not from now: an end at T becomes T + 600000 ms for
            // minutes = 10. The 60000L keeps the multiplication in long arithmetic.
            t.put("ends_at", t.optLong("ends_at") + minutes * 60000L);
            save(c, t);
        } catch (Exception ignored) {}
    }

    static void cancel(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pending(c));
        // The timer is cleared before changed runs, so showOngoing finds no timer and removes the
        // notification.
        new Store(c).setTimer(null);
        changed(c);
    }

    private static void save(Context c, JSONObject t) {
        // The object is stored before the alarm is set, so a fire that reads Store sees the new
        // end.
        new Store(c).setTimer(t);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long at = t.optLong("ends_at");
        // An exact alarm is used only when MusicAlarm.exact allows it; otherwise the idle-allowed
        // inexact alarm may fire somewhat later than ends_at.
        if (MusicAlarm.exact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c));
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(c));
        changed(c);
    }

    /** Dopo ogni cambio: notifica, tile e widget. */
    private static void changed(Context c) {
        showOngoing(c);
        try {
            // Asks the system to bind TimerTile so it can redraw; any failure here is swallowed so
            // the widgets still update.
            TileService.requestListeningState(c, new ComponentName(c, TimerTile.class));
        } catch (Exception ignored) {}
        SpeakerWidget.updateAll(c);
    }

    /** Notifica fissa col tempo che resta, finché il timer è attivo. */
    static void showOngoing(Context c) {
        NotificationManager nm = Notifier.channel(c);
        // A null manager from Notifier.channel means nothing can be posted or cancelled.
        if (nm == null) return;
        JSONObject t = new Store(c).timer();
        // With no timer, or with notifications not allowed, any countdown notification already
        // showing is removed instead.
        if (t == null || !Notifier.allowed(c)) { nm.cancel(NOTIF_ID); return; }
        long at = t.optLong("ends_at");
        // Formats the end time in the device's short time style for the notification text.
        String ora = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
                .format(new java.util.Date(at));
        // setWhen combined with setUsesChronometer and setChronometerCountDown shows a live
        // countdown to ends_at. setOnlyAlertOnce stops repeated notify calls from alerting again.
        Notification n = new Notification.Builder(c, Notifier.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(c.getString(R.string.n_timer))
                .setContentText(c.getString(R.string.n_timer_text, ora))
                .setWhen(at)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(Notifier.openApp(c))
                .build();
        nm.notify(NOTIF_ID, n);
    }

    @Override
    public void onReceive(Context ctx0, Intent intent) {
        if (!ACT_FIRE.equals(intent.getAction())) return;
        Context ctx = ctx0.getApplicationContext();
        // Takes the raw stored string rather than a parsed timer, so a missing timer is just null
        // here.
        String raw = new Store(ctx).p.getString("timer", null);
        if (raw == null) return;   // annullato nel frattempo
        // goAsync keeps the broadcast alive while the thread sleeps through the fade; pr.finish in
        // the finally block releases it.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                boolean fade = new JSONObject(raw).optBoolean("fade");
                PhoneAudio pa = new PhoneAudio(ctx);
                AudioManager am = pa.am;
                // Saves the starting volume so it can be put back after the pause.
                int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (fade) {
                    for (int i = FADE_STEPS - 1; i >= 0; i--) {
                        // Integer division sets the levels: with vol 15 they are 13, 12, 10, 9, 7,
                        // 6, 4, 3, 1 and then 0.
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol * i / FADE_STEPS, 0);
                        Thread.sleep(FADE_STEP_MS);
                    }
                }
                // The pause comes before the restore, so the music is not heard again at the old
                // volume.
                pa.mediaCommand("pause", 0);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            } catch (Exception ignored) {
            } finally {
                // Runs even if the fade or the pause throws, so the stored timer, the notification
                // and the tile always end up showing no timer.
                new Store(ctx).setTimer(null);
                changed(ctx);
                pr.finish();
            }
        }).start();
    }
}
