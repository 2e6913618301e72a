/*
 * Home-screen widget for the favourite speaker. updateAll builds one RemoteViews for all placed
 * instances from the favourite address in Store, its connection state and its battery level. It
 * also attaches a broadcast back to this provider. onReceive handles that broadcast by running
 * toggle on a background thread under goAsync. SpeakerTile shares the same toggle, and SleepTimer
 * calls updateAll after each timer change.
 */
package it.calvifen.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/** Widget della cassa preferita: nome, connessa o no (con la batteria); un tocco la connette o la scollega. */
public class SpeakerWidget extends AppWidgetProvider {

    static final String ACT_TOGGLE = "it.calvifen.app.WIDGET_TOGGLE";

    static void updateAll(Context c) {
        AppWidgetManager wm = AppWidgetManager.getInstance(c);
        if (wm == null) return;
        int[] ids = wm.getAppWidgetIds(new ComponentName(c, SpeakerWidget.class));
        // With no widgets placed there is nothing to build or update.
        if (ids == null || ids.length == 0) return;
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_speaker);
        Store st = new Store(c);
        String mac = st.favorite();
        PhoneAudio pa = new PhoneAudio(c);
        if (mac == null || pa.adapter == null) {
            v.setTextViewText(R.id.w_name, c.getString(R.string.w_nofav));
            v.setTextViewText(R.id.w_state, "");
        } else {
            BluetoothDevice d = pa.adapter.getRemoteDevice(mac);
            int battery = PhoneAudio.battery(d);
            v.setTextViewText(R.id.w_name, PhoneAudio.displayName(st, d));
            // The state text says disconnected when the speaker is not connected. When it is
            // connected, the text gives the battery percent if PhoneAudio.battery returned 0 or
            // more, and otherwise just says connected.
            v.setTextViewText(R.id.w_state, !pa.isConnected(d) ? c.getString(R.string.w_disconnected)
                    : battery >= 0 ? c.getString(R.string.w_battery, battery) : c.getString(R.string.w_connected));
        }
        // The same request code and action are used on every update, so FLAG_UPDATE_CURRENT reuses
        // one PendingIntent for all instances.
        v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getBroadcast(c, 0,
                new Intent(c, SpeakerWidget.class).setAction(ACT_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        wm.updateAppWidget(ids, v);
    }

    /** Connette la preferita, o la scollega se connessa, dopo una breve attesa del profilo A2DP
     *  (come la scorciatoia di MainActivity). Da un thread di lavoro. */
    static boolean toggle(Context c) {
        String mac = new Store(c).favorite();
        PhoneAudio pa = new PhoneAudio(c);
        // Returns false when there is no favourite or no Bluetooth adapter.
        if (mac == null || pa.adapter == null) return false;
        try {
            // Waits up to 12 × 150 ms = 1.8 s for the A2DP proxy. If it is still null,
            // setConnected is called anyway. An interrupt returns false.
            for (int k = 0; k < 12 && pa.a2dp == null; k++) Thread.sleep(150);
        } catch (InterruptedException e) { return false; }
        // Asks for the opposite of the current state: it disconnects a connected speaker and
        // connects one that is not.
        return pa.setConnected(mac, !pa.isConnected(pa.adapter.getRemoteDevice(mac)));
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager wm, int[] ids) { updateAll(c); }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // super.onReceive still routes the standard widget update broadcasts to onUpdate before
        // the toggle action is checked.
        super.onReceive(ctx, intent);
        if (!ACT_TOGGLE.equals(intent.getAction())) return;
        Context c = ctx.getApplicationContext();
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                toggle(c);
                // Refreshes the tile after the toggle; finally releases the pending result even if
                // toggle throws.
                BtReceiver.updateTile(c);
            } finally {
                pr.finish();
            }
        }).start();
    }
}
