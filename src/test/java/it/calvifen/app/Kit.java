/*
 * Test helper shared by the Robolectric tests. An instance launches MainActivity from the launcher
 * intent and reaches its JavaScript bridge named AndroidApp. It records each script the activity
 * evaluates in its WebView, so await can pick out callbacks such as window.onLyrics(...). Static
 * helpers build the phone side: a media session with notification-listener access, an enabled
 * Bluetooth adapter with bonded speakers and an A2DP proxy, and named speakers. The nested A2dp
 * shadow adds connect, disconnect and playing state, and tests opt in to it with @Config.
 */
package it.calvifen.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The app as the launcher starts it, with what the page would see of callJs; and a phone with speakers. */
final class Kit {
    final MainActivity a;
    /**
     * Scripts seen so far, in order; await removes each one it hands back.
     */
    final List<String> js = new ArrayList<>();
    /**
     * Last script recorded, compared by reference so the same string is not added again on every
     * pass.
     */
    private String last;

    Kit() { this(ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName())); }

    Kit(Intent i) {
        // setup drives the activity through create, start and resume before the first drain.
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        drain();
    }

    static Application ctx() { return RuntimeEnvironment.getApplication(); }

    /**
     * The object the activity registered with addJavascriptInterface under AndroidApp.
     */
    MainActivity.Bridge bridge() { return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("AndroidApp"); }

    String url() { return shadowOf(a.web).getLastLoadedUrl(); }

    /** Runs what waits on the main thread, keeping each script handed to the WebView. */
    void drain() {
        // Only the last evaluated script is visible, so tasks run one at a time with a check after
        // each. Two scripts evaluated within one task would leave only the second.
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        while (true) {
            String s = shadowOf(a.web).getLastEvaluatedJavascript();
            // Recorded before the idle check, so a script from the last task is not lost.
            if (s != null && s != last) { js.add(s); last = s; }
            if (l.isIdle()) return;
            l.runOneTask();
        }
    }

    /** The argument of the next window.fn(...) call, waiting up to 20 s. */
    String await(String fn) {
        // Scripts look like window.onBackupDone&&window.onBackupDone("Backup salvato"). Cutting
        // off this head and the final parenthesis leaves "Backup salvato" with its quotes.
        String head = "window." + fn + "&&window." + fn + "(";
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            drain();
            // Returning right after the remove avoids iterating over a list that was just changed.
            for (String s : js) if (s.startsWith(head)) { js.remove(s); return s.substring(head.length(), s.length() - 1); }
            sleep(20);
        }
        // fail throws, so the null return is never reached.
        fail("no call to " + fn + " in " + js);
        return null;
    }

    /** Waits up to 20 s for ok, running the main thread's work meanwhile. */
    void poll(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            drain();
            sleep(20);
        }
    }

    /**
     * Unlike poll, until needs no activity and only idles the main looper, for work started by
     * receivers or background threads.
     */
    static void until(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 20000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    // ---- la musica del telefono ----

    /** A media session of another app, playing (or paused) the given song, with media access granted. */
    static MediaController session(String title, String artist, boolean playing) {
        // Listing MediaListener as an enabled notification listener gives the app access to other
        // apps' sessions.
        Settings.Secure.putString(ctx().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(ctx(), MediaListener.class).flattenToString());
        MediaController mc = new MediaController(ctx(), new MediaSession(ctx(), "t").getSessionToken());
        shadowOf(mc).setPackageName("com.example.player");
        shadowOf(mc).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album").build());
        // The state advertises only skip-to-next, at position 0 and speed 1.
        shadowOf(mc).setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_SKIP_TO_NEXT)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1f).build());
        shadowOf((MediaSessionManager) ctx().getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(mc);
        return mc;
    }

    // ---- il Bluetooth del telefono ----

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) ctx().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth on and allowed, an A2DP profile, and the given speakers bonded. */
    static BluetoothA2dp phone(BluetoothDevice... bonded) {
        shadowOf(ctx()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        // LinkedHashSet keeps the bonded speakers in the order given.
        shadowOf(adapter()).setBondedDevices(new LinkedHashSet<>(List.of(bonded)));
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The adapter hands this proxy out to A2DP profile requests, so the app and the test share
        // one object.
        shadowOf(adapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        return a2dp;
    }

    /** A loudspeaker with the given address and name. */
    static BluetoothDevice speaker(String mac, String name) {
        BluetoothDevice d = adapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(d).setCreatedBond(true);
        // Sets a fixed Bluetooth class through the hidden int constructor.
        shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, 0x240414)));
        return d;
    }

    /** BluetoothA2dp's hidden connect/disconnect, which Robolectric leaves to the missing service. */
    @Implements(BluetoothA2dp.class)
    public static class A2dp extends ShadowBluetoothA2dp {
        /**
         * Static, so it is shared by every instance and every test in the JVM; isA2dpPlaying is
         * true only for devices added here.
         */
        static final Set<BluetoothDevice> playing = new LinkedHashSet<>();

        /**
         * Marks the device connected in the shadow, so getConnectedDevices then includes it.
         */
        @Implementation
        protected boolean connect(BluetoothDevice d) { addDevice(d, BluetoothProfile.STATE_CONNECTED); return true; }

        @Implementation
        protected boolean disconnect(BluetoothDevice d) { removeDevice(d); return true; }

        @Implementation
        protected boolean isA2dpPlaying(BluetoothDevice d) { return playing.contains(d); }
    }
}
