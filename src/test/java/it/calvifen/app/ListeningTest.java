/*
 * Tests of listening statistics. A session that plays for five simulated minutes and then pauses
 * must show up in the history and the weekly totals read through the bridge. The weekly broadcast
 * must post a summary notification when its flag is on.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ListeningTest {
    final Application c = Kit.ctx();

    @Test
    public void aPlayingSessionGoesToHistoryAndWeeklyTotals() throws Exception {
        MediaController mc = Kit.session("Coyote", "Joni Mitchell", true);
        // Connecting the listener makes it start following the session already in place.
        Robolectric.setupService(MediaListener.class).onListenerConnected();
        // Moves the simulated clock on five minutes while the session plays; the pause then closes
        // a 5-minute span.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        PlaybackState paused = new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build();
        shadowOf(mc).setPlaybackState(paused);
        // setPlaybackState alone does not notify anyone; this call delivers the change to
        // registered callbacks.
        shadowOf(mc).executeOnPlaybackStateChanged(paused);
        MainActivity.Bridge b = new Kit().bridge();
        JSONArray h = new JSONArray(b.historyGet());
        assertEquals(1, h.length());
        assertEquals("Coyote", h.getJSONObject(0).getString("title"));
        assertEquals("Joni Mitchell", h.getJSONObject(0).getString("artist"));
        JSONObject w = new JSONObject(b.weekly());
        assertEquals(5, w.getLong("minutes"));
        assertEquals(1, w.getInt("songs"));
        assertEquals("Coyote", w.getJSONObject("top").getString("title"));
        b.historyClear();
        assertEquals(0, new JSONArray(b.historyGet()).length());
    }

    @Test
    public void sundayNotificationTellsTheWeek() {
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Extras.setFlag(c, "weekly", true);
        // Records 90 minutes of play and no song, so the text reads 1 h 30 min and 0 songs.
        Stats.played(c, 90 * 60000L);
        // setPackage makes the broadcast reach this app's receiver.
        c.sendBroadcast(new Intent(Stats.ACT_WEEKLY).setPackage(c.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(81);
        assertEquals("1 h 30 min di ascolto, 0 brani", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
