/*
 * Robolectric tests of BtReceiver through its broadcasts. They cover connect and disconnect
 * notices, a pause on disconnect, per-speaker volume restore with play on reconnect, a
 * first-bonding notice, low-battery, run-out and full-charge notices, and battery history. Each
 * test bonds one speaker named Boom and sends intents carrying the device, a battery level and
 * bond states. Notification ids are counted from the address's hashCode: base for connection,
 * base+1 for low battery, base+2 for the run-out estimate and base+3 for a full charge, as the
 * assertions show.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class BtReceiverTest {
    static final String MAC = "00:11:22:33:44:55";
    final Application c = Kit.ctx();
    final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The receiver's notification ids are offsets from this hash.
     */
    final int base = MAC.hashCode();
    BluetoothDevice d;

    @Before
    public void speaker() {
        shadowOf(c).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        d = Kit.speaker(MAC, "Boom");
        Kit.phone(d);
    }

    /**
     * Every intent carries every extra, so one helper serves all actions. Idling the main looper
     * makes sure the receiver has run before the test asserts.
     */
    void send(String action, int level) {
        c.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                .putExtra(BtReceiver.EXTRA_BATTERY, level)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    String title(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void connectAndDisconnectAreNotifiedAndDisconnectPauses() {
        // The intent's level is -1 here, so the 70% in the text comes from the device's own
        // battery level.
        shadowOf(d).setBatteryLevel(70);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, -1);
        assertEquals("Boom connessa", title(base));
        assertEquals("Batteria al 70%", shadowOf(nm).getNotification(base).extras.getString(Notification.EXTRA_TEXT));
        // Connecting makes this speaker the favourite.
        assertEquals(MAC, new Store(c).favorite());
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Music must be playing for the disconnect to send a pause.
        shadowOf(am).setIsMusicActive(true);
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, -1);
        assertEquals("Boom scollegata", title(base));
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, shadowOf(am).getDispatchedMediaKeyEvents().get(0).getKeyCode());
    }

    /** The phone's Bluetooth output, whose address Robolectric's builder can't set. */
    @Implements(AudioDeviceInfo.class)
    public static class Output {
        /**
         * Returns the address in lower case, whereas MAC is upper case.
         */
        @Implementation protected String getAddress() { return MAC.toLowerCase(); }
    }

    @Test
    @Config(shadows = Output.class)
    public void volumeIsRememberedPerSpeakerAndRestoredWithPlayOnReconnect() throws Exception {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setOutputDevices(List.of(AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()));
        // auto_resume turns on play after a reconnect.
        Extras.setFlag(c, "auto_resume", true);
        // Sets 60% while the Bluetooth output is current, which is the value remembered for this
        // speaker.
        new Kit().bridge().phoneVolume(60);
        // Drops the volume to 1 so the restore on connect can be seen.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, -1);
        Kit.until(() -> !shadowOf(am).getDispatchedMediaKeyEvents().isEmpty());
        // Allows 4 points of slack, since stream volume moves in coarse steps.
        assertEquals(60, Extras.percent(am), 4);
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, shadowOf(am).getDispatchedMediaKeyEvents().get(0).getKeyCode());
    }

    @Test
    public void firstBondingIsNotified() {
        send(BluetoothDevice.ACTION_BOND_STATE_CHANGED, -1);
        assertEquals("Nuovo dispositivo: Boom", title(base));
    }

    @Test
    public void lowBatteryOnceUntilReArmedAndFullCharge() {
        // 15% posts the low-battery warning.
        send(BtReceiver.ACTION_BATTERY, 15);
        assertEquals("Boom: batteria al 15%", title(base + 1));
        nm.cancelAll();
        // A further drop to 14 stays silent: the warning comes once until it is re-armed.
        send(BtReceiver.ACTION_BATTERY, 14);
        assertNull(title(base + 1));
        // Rising to 30 re-arms the warning, so 12 warns again.
        send(BtReceiver.ACTION_BATTERY, 30);
        send(BtReceiver.ACTION_BATTERY, 12);
        assertEquals("Boom: batteria al 12%", title(base + 1));
        // 95 and then 100 produce the charged notice.
        send(BtReceiver.ACTION_BATTERY, 95);
        send(BtReceiver.ACTION_BATTERY, 100);
        assertEquals("Boom carica", title(base + 3));
    }

    @Test
    public void runOutIsEstimatedFromTheDrop() {
        // Seeds 40% one hour ago. The drop to 10% is 30 points in an hour, so the remaining 10
        // points last about 20 minutes.
        new Store(c).data.edit().putString("bs_" + MAC,
                "[[" + (System.currentTimeMillis() - 3600000) + ",40]]").apply();
        send(BtReceiver.ACTION_BATTERY, 10);
        assertEquals("Boom si spegne fra circa 20 min", title(base + 2));
    }

    @Test
    public void batteryHealthCountsACharge() throws Exception {
        // A rise from 50 to 65 counts as one charge cycle, and both readings are kept in levels.
        send(BtReceiver.ACTION_BATTERY, 50);
        send(BtReceiver.ACTION_BATTERY, 65);
        JSONObject h = new JSONObject(new Kit().bridge().batteryHealth(MAC));
        assertEquals(65, h.getInt("last"));
        assertEquals(1, h.getInt("cycles"));
        assertEquals(2, h.getJSONArray("levels").length());
    }
}
