/*
 * Launches MainActivity with the launcher intent and checks that it loads phone.html, exposes the
 * AndroidApp Bridge, and reports the current volume as a percentage with the speaker as output.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsFromLauncherWithPageAndPhoneState() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Sets music to half the maximum with integer division: a maximum of 15 gives 7.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("file:///android_asset/phone.html", shadowOf(a.web).getLastLoadedUrl());
        MainActivity.Bridge b = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("AndroidApp");
        JSONObject s = new JSONObject(b.phoneState());
        // The expected percentage repeats that rounding: 7 of 15 steps is 7 × 100 / 15 = 46.67,
        // rounded to 47, because the integer half is taken before multiplying by 100f.
        assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 * 100f
                / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), s.getInt("volume"));
        // No Bluetooth device is set up in this test, so the reported output type is speaker.
        assertEquals("speaker", s.getJSONObject("output").getString("type"));
    }
}
