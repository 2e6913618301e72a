/*
 * Robolectric tests for the music alarm. They cover arming and reading it through the page bridge,
 * firing it with the favourite speaker bonded, and a daily alarm that re-arms itself and is
 * re-armed after boot. Kit.A2dp is installed as the BluetoothA2dp shadow so that connecting the
 * speaker succeeds. Before each test, exact alarms are allowed and the notification permission is
 * granted.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Kit.A2dp.class)
public class AlarmTest {
    final android.app.Application c = Kit.ctx();
    final AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void allow() {
        // With exact alarms allowed, alarmGet is expected to report exact as true.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void alarmSetArmsTheAlarmClockAndAlarmGetShowsIt() throws Exception {
        MainActivity.Bridge b = new Kit().bridge();
        // Arms a one-shot alarm at 7:30 with volume 60; the trigger time it returns must match the
        // scheduled alarm.
        double at = b.alarmSet(7, 30, false, 60);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(alarms).peekNextScheduledAlarm();
        // An AlarmClockInfo shows the alarm was set as an alarm clock, not as a plain alarm.
        assertNotNull(a.getAlarmClockInfo());
        assertEquals((long) at, a.getTriggerAtMs());
        JSONObject g = new JSONObject(b.alarmGet());
        assertEquals(7, g.getInt("hour"));
        assertEquals(30, g.getInt("minute"));
        assertEquals(60, g.getInt("volume"));
        assertTrue(g.getBoolean("enabled") && g.getBoolean("exact"));
        b.alarmCancel();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(new JSONObject(b.alarmGet()).getBoolean("enabled"));
    }

    @Test
    public void firingConnectsTheFavouritePlaysNotifiesAndTurnsAOneShotOff() throws Exception {
        BluetoothDevice d = Kit.speaker("00:11:22:33:44:55", "Boom");
        BluetoothA2dp a2dp = Kit.phone(d);
        new Store(c).setFavorite(d.getAddress());
        // A one-shot alarm at 7:00 with volume 50, firing while Boom is the favourite.
        MusicAlarm.set(c, 7, 0, false, 50);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Firing works in the background, so the test waits for notification 78 before checking
        // the connection.
        Kit.until(() -> shadowOf(nm).getNotification(78) != null);
        assertTrue(a2dp.getConnectedDevices().contains(d));
        assertEquals("Musica su Boom", shadowOf(nm).getNotification(78).extras.getString(Notification.EXTRA_TEXT));
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // The first media key sent must be play.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, shadowOf(am).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        // A one-shot alarm switches itself off after firing and leaves nothing scheduled.
        assertFalse(MusicAlarm.get(c).getBoolean("enabled"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void aDailyAlarmReArmsAndBootArmsItAgain() throws Exception {
        // A daily alarm at 6:45; set returns the first trigger time.
        long first = MusicAlarm.set(c, 6, 45, true, 40);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MusicAlarm.get(c).getBoolean("enabled"));
        // The re-armed trigger must be within 24 hours of the first, so it is the next day's
        // occurrence.
        assertEquals(first, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs(), 24 * 3600 * 1000L);
        // Cancelling straight through AlarmManager leaves the stored enabled flag untouched, so
        // boot has something to re-arm from.
        alarms.cancel(MusicAlarm.pending(c));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After boot, some scheduled alarm must again carry AlarmClockInfo.
        Kit.until(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getAlarmClockInfo() != null));
    }
}
