/*
 * Tests the favourite-speaker quick-settings tile and the home-screen widget. The tile is labelled
 * with the favourite's nickname, stays inactive until a tap connects the speaker over the A2DP
 * shadow, and is unavailable with no favourite. The widget draws the device name and a state line
 * that shows the battery once the speaker is connected.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Kit.A2dp.class)
public class SpeakerTileTest {
    static final String MAC = "00:11:22:33:44:55";

    @Test
    public void tileShowsTheFavouriteAndATapConnectsIt() {
        BluetoothDevice d = Kit.speaker(MAC, "Boom");
        BluetoothA2dp a2dp = Kit.phone(d);
        // The favourite and nickname are saved before the tile service is created, so
        // onStartListening can read them.
        new Store(Kit.ctx()).setFavorite(MAC);
        new Store(Kit.ctx()).setNickname(MAC, "Cucina");
        SpeakerTile tile = Robolectric.setupService(SpeakerTile.class);
        tile.onStartListening();
        // The nickname Cucina is used for the label instead of the device name Boom.
        assertEquals("Cucina", tile.getQsTile().getLabel());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // Both the connection and the tile's new state are waited for rather than asserted at
        // once.
        Kit.until(() -> a2dp.getConnectedDevices().contains(d));
        Kit.until(() -> tile.getQsTile().getState() == Tile.STATE_ACTIVE);
    }

    @Test
    public void tileWithoutFavouriteIsUnavailable() {
        Kit.phone();
        SpeakerTile tile = Robolectric.setupService(SpeakerTile.class);
        tile.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());
    }

    @Test
    public void widgetDrawsNameAndState() {
        BluetoothDevice d = Kit.speaker(MAC, "Boom");
        shadowOf(d).setBatteryLevel(80);
        BluetoothA2dp a2dp = Kit.phone(d);
        new Store(Kit.ctx()).setFavorite(MAC);
        // createWidget returns the id used to fetch the drawn views after each updateAll.
        int id = shadowOf(AppWidgetManager.getInstance(Kit.ctx())).createWidget(SpeakerWidget.class, R.layout.widget_speaker);
        SpeakerWidget.updateAll(Kit.ctx());
        TextView name = shadowOf(AppWidgetManager.getInstance(Kit.ctx())).getViewFor(id).findViewById(R.id.w_name);
        TextView state = shadowOf(AppWidgetManager.getInstance(Kit.ctx())).getViewFor(id).findViewById(R.id.w_state);
        assertEquals("Boom", name.getText().toString());
        // While not connected, the state line shows Non connessa.
        assertEquals("Non connessa", state.getText().toString());
        // Marks the device connected directly on the A2DP shadow and redraws, so the battery of 80
        // set above now appears.
        shadowOf(a2dp).addDevice(d, BluetoothA2dp.STATE_CONNECTED);
        SpeakerWidget.updateAll(Kit.ctx());
        // The state view is looked up again after the redraw, since the one read earlier shows the
        // previous text.
        state = shadowOf(AppWidgetManager.getInstance(Kit.ctx())).getViewFor(id).findViewById(R.id.w_state);
        assertTrue(state.getText().toString(), state.getText().toString().contains("80%"));
    }
}
