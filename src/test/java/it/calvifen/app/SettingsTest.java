/*
 * Checks settings reached through MainActivity.Bridge: the onboarding flag, status-bar colour,
 * notification switch, online covers and language. It also covers the system screens the bridge
 * opens, the review prompt and the full data wipe. Results are read back from the window, from
 * Store, or from Robolectric's shadows of the notification manager, started activities and
 * activity manager.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void welcomeLookNotificationsCoversAndLanguage() throws Exception {
        // Granted so that a missing notification below comes from setNotify(false) and not from a
        // denied permission.
        shadowOf(Kit.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Kit k = new Kit();
        MainActivity.Bridge b = k.bridge();
        assertFalse(b.onboarded());
        b.setOnboarded();
        assertTrue(b.onboarded());
        b.setLook("#102030", true);
        assertEquals(Color.parseColor("#102030"), k.a.getWindow().getStatusBarColor());
        b.setNotify(false);
        // Notifier.show is called directly with id 5; with notifications switched off, nothing is
        // posted under that id.
        Notifier.show(k.a, 5, "titolo", "testo");
        assertNull(shadowOf((NotificationManager) k.a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5));
        b.setOnlineCovers(true);
        JSONObject s = new JSONObject(b.phoneState());
        assertFalse(s.getBoolean("notify"));
        assertTrue(s.getBoolean("online_covers"));
        b.setLanguage("en");
        assertEquals("en", b.appLanguage());
    }

    @Test
    public void systemScreensReviewAndWipe() {
        Kit k = new Kit();
        MainActivity.Bridge b = k.bridge();
        b.openAppInfo();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(k.a).getNextStartedActivity().getAction());
        b.openMediaAccess();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS, shadowOf(k.a).getNextStartedActivity().getAction());
        // No review is due on a fresh install; later pushes review_snooze into the future, and
        // rate opens the store page for the package id.
        assertFalse(b.reviewDue());
        b.reviewAnswer("later");
        assertTrue(new Store(k.a).p.getLong("review_snooze", 0) > System.currentTimeMillis());
        b.reviewAnswer("rate");
        assertEquals("market://details?id=it.calvifen.app", shadowOf(k.a).getNextStartedActivity().getDataString());
        // wipeAll clears the app's user data through ActivityManager, seen through the shadow's
        // flag.
        b.wipeAll();
        assertTrue(shadowOf((ActivityManager) k.a.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}
