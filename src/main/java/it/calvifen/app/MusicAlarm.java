/*
 * Keeps a single music alarm as a JSON record under the "alarm" preference (hour, minute, daily,
 * volume, enabled and the scheduled "at"). schedule turns that record into the next AlarmManager
 * trigger through one shared PendingIntent. set writes the record and schedules it, cancel disarms
 * both, and boot or package-replaced broadcasts reschedule. When ACT_FIRE arrives, onReceive first
 * rearms or disables the alarm. A background thread then tries to connect the favorite Bluetooth
 * device, sets a low volume, sends play, notifies and ramps the volume up. goAsync keeps the
 * broadcast open until done is called.
 */
package it.calvifen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Sveglia a musica: all'orario scelto collega la cassa preferita, se possibile,
 * e avvia la riproduzione. L'alba musicale aggiunge una salita dolce del volume.
 *
 * La sveglia si programma con setAlarmClock quando sono permesse le sveglie
 * precise; altrimenti, su Android 12+, si ripiega su setAndAllowWhileIdle.
 */
public class MusicAlarm extends BroadcastReceiver {

    /**
     * Action shared by pending and onReceive; a fire broadcast with any other action is ignored.
     */
    static final String ACT_FIRE = "it.calvifen.app.ALARM";

    /**
     * Guards the PendingResult against being finished twice, since the playback thread calls done
     * both after the notification and in finally.
     */
    private boolean finished;

    static PendingIntent pending(Context c) {
        Intent i = new Intent(c, MusicAlarm.class).setAction(ACT_FIRE);
        // The fixed request code 8 and fixed action make every call return the same PendingIntent.
        // That lets cancel match what schedule armed, and rescheduling replace the alarm instead
        // of adding another.
        return PendingIntent.getBroadcast(c, 8, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Example: asked for 07:30 at 23:00, today's 07:30 has already passed, so the result is
     * tomorrow at 07:30. Asked for 07:00 at 06:59:58, it is within 5 s, so it also moves to
     * tomorrow.
     */
    static long nextTime(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // già passato o entro 5 secondi: si passa al giorno dopo
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 5000) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    static long set(Context c, int h, int m, boolean daily, int pct) {
        try {
            JSONObject j = new JSONObject();
            j.put("hour", h); j.put("minute", m); j.put("daily", daily);
            // Volume is clamped to 5..100: 150 becomes 100 and 0 becomes 5.
            j.put("volume", Math.max(5, Math.min(100, pct)));
            j.put("enabled", true);
            new Store(c).p.edit().putString("alarm", j.toString()).apply();
        } catch (Exception ignored) {}
        // Returns the trigger time in ms computed by schedule from the stored record.
        return schedule(c);
    }

    static JSONObject get(Context c) {
        try {
            // Null when no alarm was ever set or the stored text fails to parse.
            String s = new Store(c).p.getString("alarm", null);
            return s == null ? null : new JSONObject(s);
        } catch (Exception e) { return null; }
    }

    static void cancel(Context c) {
        ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pending(c));
        JSONObject j = get(c);
        if (j != null) {
            try {
                j.put("enabled", false);
                // Removing "at" keeps a disabled record from carrying a stale trigger time.
                j.remove("at");
                new Store(c).p.edit().putString("alarm", j.toString()).apply();
            } catch (Exception ignored) {}
        }
    }

    static boolean exact(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Below API 31 exact alarms need no special grant.
        return Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
    }

    /** (Ri)programma il prossimo fire e ritorna i millisecondi previsti (0 = spenta). */
    static long schedule(Context c) {
        JSONObject j = get(c);
        // optBoolean defaults to false, so a record without "enabled" counts as off and 0 is
        // returned.
        if (j == null || !j.optBoolean("enabled")) return 0;
        long at = nextTime(j.optInt("hour"), j.optInt("minute"));
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = pending(c);
        if (exact(c)) {
            // The show intent is what the system alarm-clock UI opens for the upcoming alarm; it
            // uses request code 9, apart from the fire intent's 8.
            PendingIntent show = PendingIntent.getActivity(c, 9,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi);
        } else {
            // Inexact fallback: the system may defer it, but it still wakes the device while idle.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        }
        try {
            // The computed trigger is written back into the record, next to the settings that
            // produced it.
            j.put("at", at);
            new Store(c).p.edit().putString("alarm", j.toString()).apply();
        } catch (Exception ignored) {}
        return at;
    }

    /** Chiude il broadcast asincrono una sola volta. */
    private synchronized void done(PendingResult pr) {
        if (!finished) {
            finished = true;
            pr.finish();
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Context c = ctx.getApplicationContext();
        String act = intent.getAction();
        // AlarmManager alarms do not survive a reboot, so after a reboot or app update the alarm
        // is rebuilt from the stored record.
        if (Intent.ACTION_BOOT_COMPLETED.equals(act) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)) {
            schedule(c);
            return;
        }
        if (!ACT_FIRE.equals(act)) return;
        JSONObject j = get(c);
        // A fire that arrives after the alarm was disabled does nothing.
        if (j == null || !j.optBoolean("enabled")) return;
        // giornaliera: si riprogramma per domani; altrimenti si spegne
        if (j.optBoolean("daily")) schedule(c); else cancel(c);

        // Daily alarms were already rearmed and one-shot ones disabled before this point, so a
        // failure during playback cannot affect the next trigger.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            String note = c.getString(R.string.n_alarm_phone);
            try {
                PhoneAudio pa = new PhoneAudio(c);
                // Waits up to 15 × 150 ms = 2.25 s for pa.a2dp to become non-null.
                for (int i = 0; i < 15 && pa.a2dp == null; i++) Thread.sleep(150);
                Store st = new Store(c);
                String fav = st.favorite();
                if (fav != null && pa.adapter != null && pa.hasBtPermission() && pa.btOn()) {
                    BluetoothDevice d = pa.adapter.getRemoteDevice(fav);
                    if (!pa.isConnected(d)) pa.setConnected(fav, true);
                    // Polls for up to 20 × 500 ms = 10 s for the favorite device to connect; the
                    // note names the device only if it did connect.
                    for (int i = 0; i < 20 && !pa.isConnected(d); i++) Thread.sleep(500);
                    if (pa.isConnected(d)) {
                        note = c.getString(R.string.n_alarm_on, PhoneAudio.displayName(st, d));
                        Thread.sleep(1500);
                    }
                }
                AudioManager am = pa.am;
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Example: with a max of 15 and a capped volume of 40, round(15 × 40 / 100) = 6,
                // and never less than 1.
                int target = Math.max(1, Math.round(max * Extras.nightCap(c, j.optInt("volume", 40)) / 100f));
                // Starts at 5% of max but at least 1: a max of 15 gives round(0.75) = 1.
                int start = Math.max(1, Math.round(max * 0.05f));
                am.setStreamVolume(AudioManager.STREAM_MUSIC, start, 0);
                pa.mediaCommand("play", 0.0);
                Notifier.show(c, 78, c.getString(R.string.n_alarm), note);
                // Finishes the broadcast before the 25 s ramp, so the ramp runs outside the
                // broadcast's time limit.
                done(pr);
                // The ramp starts from the volume actually in effect, not from start.
                int from = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                // alba musicale: 25 s di salita graduale
                for (int i = 1; i <= 20; i++) {
                    Thread.sleep(1250);
                    // Example: from 1 to 6, step 10 gives 1 + round(2.5) = 4 and step 20 gives 6,
                    // with 20 steps × 1250 ms = 25 s.
                    int v = from + Math.round((target - from) * i / 20f);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
                }
            } catch (Exception ignored) {
            } finally {
                SpeakerWidget.updateAll(c);
                // Second call to done; it does nothing if the broadcast was already finished
                // above.
                done(pr);
            }
        }).start();
    }
}
