/*
 * Covers the sleep timer from three entry points: the bridge, the TimerTile quick-settings tile
 * and SleepTimer.start. Store.timer() holds the saved timer and an AlarmManager alarm is set at
 * its ends_at. Starting saves and arms, adding moves ends_at, and cancelling clears both; firing
 * the alarm sends a pause key and removes the saved timer.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioManager;
import android.service.quicksettings.Tile;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    final Context c = Kit.ctx();
    final AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void bridgeStartsSavesAndArmsTheTimer() {
        Kit k = new Kit();
        k.bridge().timerStart(45, true, "");
        JSONObject t = new Store(c).timer();
        assertNotNull(t);
        long left = t.optLong("ends_at") - System.currentTimeMillis();
        // left falls in (44, 45] minutes, because a little time passes between the start and this
        // read.
        assertTrue(left > 44 * 60000 && left <= 45 * 60000);
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm is set exactly at the saved ends_at, and its PendingIntent carries
        // SleepTimer.ACT_FIRE.
        assertEquals(t.optLong("ends_at"), a.getTriggerAtMs());
        assertEquals(SleepTimer.ACT_FIRE, shadowOf(a.operation).getSavedIntent().getAction());
        k.bridge().timerAdd(10);
        // timerAdd(10) moves ends_at by 10 × 60000 = 600000 ms from the value read before the
        // call.
        assertEquals(t.optLong("ends_at") + 600000, new Store(c).timer().optLong("ends_at"));
        k.bridge().timerCancel();
        assertNull(new Store(c).timer());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void tileTapStartsFifteenAndCancelsPastTheCap() {
        TimerTile tile = Robolectric.setupService(TimerTile.class);
        // A tap with no timer running starts one of 15 minutes and marks the tile active.
        tile.onClick();
        long left = new Store(c).timer().optLong("ends_at") - System.currentTimeMillis();
        assertTrue(left > 14 * 60000 && left <= 15 * 60000);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // With a 110-minute timer running, the next tap cancels it and the tile turns inactive.
        SleepTimer.start(c, 110, true, "");
        tile.onClick();
        assertNull(new Store(c).timer());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void firingPausesPlaybackAndClearsTheTimer() {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        SleepTimer.start(c, 1, false, "");
        // The alarm is fired by hand instead of waiting a minute, then the test waits until the
        // timer key leaves the store.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Kit.until(() -> !new Store(c).p.contains("timer"));
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, shadowOf(am).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        // The music volume set above is still 9 after the timer fires.
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
