/*
 * Tests the phone-side features of MainActivity.Bridge: music volume with the night cap and mute
 * toggle, listing, connecting, renaming, favouring and unpairing Bluetooth speakers, scanning and
 * pairing, media control, and launcher shortcuts. Two shadows are declared here. Transport records
 * the transport-control calls in a static list. Audio adds ADJUST_TOGGLE_MUTE by flipping the
 * stream's mute flag. Kit.A2dp is installed as a shadow too, and the tests set up speakers, the
 * A2DP profile or a media session through Kit helpers before building the Kit that reads them.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Kit.A2dp.class, PhoneTest.Transport.class, PhoneTest.Audio.class})
public class PhoneTest {
    static final String MAC = "00:11:22:33:44:55";
    final Context c = Kit.ctx();
    final AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);

    /** What reaches the session's transport controls, which Robolectric sends nowhere. */
    @Implements(MediaController.TransportControls.class)
    public static class Transport {
        /**
         * Static and never cleared by the shadow; the media test clears it just before the calls
         * it compares.
         */
        static final List<String> calls = new ArrayList<>();
        @Implementation protected void play() { calls.add("play"); }
        @Implementation protected void pause() { calls.add("pause"); }
        @Implementation protected void skipToNext() { calls.add("next"); }
        @Implementation protected void skipToPrevious() { calls.add("prev"); }
        @Implementation protected void seekTo(long ms) { calls.add("seek " + ms); }
    }

    /** Robolectric's AudioManager knows mute and unmute, not the toggle that the phone has. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation
        @Override
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            // Toggle inverts the stream's current mute state; every other direction keeps
            // Robolectric's own handling.
            if (direction == AudioManager.ADJUST_TOGGLE_MUTE) setIsStreamMute(stream, !isStreamMute(stream));
            else super.adjustStreamVolume(stream, direction, flags);
        }
    }

    @Test
    public void volumeKeepsTheNightCapAndMuteToggles() throws Exception {
        MainActivity.Bridge b = new Kit().bridge();
        b.phoneVolume(80);
        // Volume is reported as a percentage, and the delta of 4 absorbs rounding to whole steps:
        // with 15 steps, 30% is 4.5 steps, read back as 27 or 33.
        assertEquals(80, new JSONObject(b.phoneState()).getInt("volume"), 4);
        b.nightSet(true, "00:00", "00:00", 30);    // a window of the whole day
        b.phoneVolume(80);
        assertEquals(30, new JSONObject(b.phoneState()).getInt("volume"), 4);
        // phoneMute toggles, which works here only through the Audio shadow, so two calls return
        // the stream to unmuted.
        b.phoneMute();
        assertTrue(new JSONObject(b.phoneState()).getBoolean("muted"));
        b.phoneMute();
        assertFalse(new JSONObject(b.phoneState()).getBoolean("muted"));
    }

    @Test
    public void speakersAreListedConnectedRenamedFavouredAndUnpaired() throws Exception {
        BluetoothDevice d = Kit.speaker(MAC, "Boom");
        // A battery of 70 is reported while the speaker is connected; after disconnecting it reads
        // -1.
        shadowOf(d).setBatteryLevel(70);
        BluetoothA2dp a2dp = Kit.phone(d);
        MainActivity.Bridge b = new Kit().bridge();
        assertTrue(b.phoneConnect(MAC, true));
        assertTrue(a2dp.getConnectedDevices().contains(d));
        // The nickname is trimmed, so "  Cucina " is stored as Cucina, while the device name stays
        // Boom.
        b.phoneRename(MAC, "  Cucina ");
        b.phoneFavorite(MAC);
        JSONObject s = new JSONObject(b.phoneState()).getJSONArray("devices").getJSONObject(0);
        assertEquals("Boom", s.getString("name"));
        assertEquals("Cucina", s.getString("nickname"));
        assertEquals("speaker", s.getString("kind"));
        assertTrue(s.getBoolean("connected") && s.getBoolean("favorite"));
        assertEquals(70, s.getInt("battery"));
        // An empty nickname removes it, so the JSON holds null instead of an empty string.
        b.phoneRename(MAC, "");
        assertTrue(new JSONObject(b.phoneState()).getJSONArray("devices").getJSONObject(0).isNull("nickname"));
        assertTrue(b.phoneConnect(MAC, false));
        assertEquals(-1, new JSONObject(b.phoneState()).getJSONArray("devices").getJSONObject(0).getInt("battery"));
        assertTrue(b.phoneUnpair(MAC));
        assertEquals(BluetoothDevice.BOND_NONE, d.getBondState());
    }

    @Test
    public void scanReportsANewSpeakerAndPairsIt() throws Exception {
        Kit.phone();
        Kit k = new Kit();
        // phoneScan starts the search; results arrive as ACTION_FOUND broadcasts, which the test
        // sends by hand below.
        assertTrue(k.bridge().phoneScan());
        BluetoothDevice d = Kit.adapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(d).setName("JBL Go");
        // Robolectric returns this flag from createBond, so it lets the later phonePair report
        // success.
        shadowOf(d).setCreatedBond(true);
        c.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        JSONObject r = new JSONObject(k.await("onScan"));
        assertTrue(r.getBoolean("running"));
        assertEquals("JBL Go", r.getJSONArray("found").getJSONObject(0).getString("name"));
        assertTrue(k.bridge().phonePair("AA:BB:CC:DD:EE:FF"));
        // After pairing, a new Bridge instance reports through scanJson that the scan is no longer
        // running.
        assertFalse(new JSONObject(k.a.new Bridge().scanJson()).getBoolean("running"));
    }

    @Test
    public void mediaCommandsReachTheSessionOrTheMediaKey() throws Exception {
        MediaController mc = Kit.session("Blue", "Joni Mitchell", true);
        // Large album art is attached; the bridge still exposes a non-empty art_key and returns
        // the art as a JPEG data URL.
        Bitmap art = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        shadowOf(mc).setMetadata(new MediaMetadata.Builder(mc.getMetadata())
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build());
        Kit k = new Kit();
        MainActivity.Bridge b = k.bridge();
        JSONObject m = new JSONObject(b.phoneState()).getJSONObject("media");
        assertEquals("Blue", m.getString("title"));
        assertEquals("playing", m.getString("status"));
        assertFalse(m.getString("art_key").isEmpty());
        assertTrue(b.phoneArt().startsWith("data:image/jpeg;base64,"));
        // Cleared so only the three media calls below are compared.
        Transport.calls.clear();
        b.phoneMedia("next", 0);
        // toggle on a playing session sends pause; seek takes seconds, so 12.5 becomes
        // seekTo(12500) in milliseconds.
        b.phoneMedia("toggle", 0);
        b.phoneMedia("seek", 12.5);
        assertEquals(List.of("next", "pause", "seek 12500"), Transport.calls);
        b.openSearch("Blue Joni Mitchell");
        // The search opens a search URI with the query percent-encoded, spaces becoming %20.
        assertEquals("spotify:search:Blue%20Joni%20Mitchell", shadowOf(k.a).getNextStartedActivity().getDataString());
        // With no media controllers left, toggle falls back to dispatching a PLAY_PAUSE media key
        // through AudioManager.
        shadowOf((MediaSessionManager) c.getSystemService(Context.MEDIA_SESSION_SERVICE)).clearControllers();
        b.phoneMedia("toggle", 0);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(am).getDispatchedMediaKeyEvents().get(0).getKeyCode());
    }

    @Test
    public void shortcutsConnectTheFavouriteStartTheTimerAndOpenTheAlarmOnce() throws Exception {
        Kit.phone(Kit.speaker(MAC, "Boom"));
        // Launching with SC_CONNECT before any favourite exists gives the result nofav.
        Kit k = new Kit(new Intent(MainActivity.SC_CONNECT));
        assertEquals("nofav", new JSONObject(k.bridge().takeShortcut()).getString("result"));
        new Store(c).setFavorite(MAC);
        // Later shortcuts reach the running activity through onNewIntent, and each is then
        // collected once with takeShortcut.
        k.a.onNewIntent(new Intent(MainActivity.SC_CONNECT));
        k.await("onShortcutReady");   // the page is told at once, and again once the connection is asked
        k.await("onShortcutReady");
        JSONObject s = new JSONObject(k.bridge().takeShortcut());
        assertEquals("ok", s.getString("result"));
        assertEquals("Boom", s.getString("name"));
        k.a.onNewIntent(new Intent(MainActivity.SC_TIMER));
        // The timer shortcut starts 30 minutes and saves it, so ends_at lies more than 29 minutes
        // ahead.
        assertEquals(30, new JSONObject(k.bridge().takeShortcut()).getInt("minutes"));
        assertTrue(new Store(c).timer().optLong("ends_at") > System.currentTimeMillis() + 29 * 60000);
        k.a.onNewIntent(new Intent(MainActivity.SC_ALARM));
        assertEquals("alarm", new JSONObject(k.bridge().takeShortcut()).getString("kind"));
        // The alarm shortcut was taken just above, so nothing is left and a further call returns
        // null.
        assertNull(k.bridge().takeShortcut());
    }
}
