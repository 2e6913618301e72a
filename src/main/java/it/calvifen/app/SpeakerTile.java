/*
 * Quick Settings tile for the favourite speaker. On each start of listening it reads the favourite
 * address from Store and shows the speaker's display name and connection state. With no favourite
 * or no Bluetooth adapter it shows a generic, unavailable tile. A tap toggles the connection
 * through SpeakerWidget.toggle on a worker thread, then updates the tile.
 */
package it.calvifen.app;

import android.bluetooth.BluetoothDevice;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** Il tile della cassa preferita: attivo quando è connessa, un tap la connette o la scollega. */
public class SpeakerTile extends TileService {

    @Override
    public void onStartListening() {
        refresh();
    }

    void refresh() {
        Tile tile = getQsTile();
        // getQsTile can return null, and then there is nothing to draw.
        if (tile == null) return;
        Store st = new Store(this);
        String mac = st.favorite();
        PhoneAudio pa = new PhoneAudio(this);
        if (mac == null || pa.adapter == null) {
            tile.setLabel(getString(R.string.tile_speaker));
            tile.setState(Tile.STATE_UNAVAILABLE);
        } else {
            BluetoothDevice d = pa.adapter.getRemoteDevice(mac);
            tile.setLabel(PhoneAudio.displayName(st, d));
            tile.setState(pa.isConnected(d) ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        // toggle can sleep while it waits for the A2DP profile, so it runs off the main thread.
        new Thread(() -> {
            SpeakerWidget.toggle(this);
            BtReceiver.updateTile(this);
            refresh();
        }).start();
    }
}
