package it.calvifen.app;

import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Il tile nel pannello rapido per il timer di spegnimento.
 *
 * Un tap accende (o allunga di 15 minuti) e basta. Allungare oltre il
 * massimo spegne.
 */
public class TimerTile extends TileService {

    static final int STEP = 15;       // ritocco del tile, in minuti
    static final int MAX = 120;       // oltre: si spegne

    @Override
    public void onStartListening() {
        refresh();
    }

    /** Stato e sottotitolo dal timer salvato. */
    void refresh() {
        Tile tile = getQsTile();
        if (tile == null) return;
        org.json.JSONObject t = new Store(this).timer();
        tile.setLabel(getString(R.string.tile_timer));
        if (t == null) {
            tile.setState(Tile.STATE_INACTIVE);
            // Tile subtitles exist only from API 29.
            if (Build.VERSION.SDK_INT >= 29)
                tile.setSubtitle(getString(R.string.tile_timer_off));
        } else {
            // Clamped at 0 for a timer that ends between reading and drawing.
            long left = Math.max(0L,
                    t.optLong("ends_at") - System.currentTimeMillis());
            tile.setState(Tile.STATE_ACTIVE);
            if (Build.VERSION.SDK_INT >= 29)
                tile.setSubtitle(getString(R.string.tile_timer_left,
                        Math.max(1L, Math.round(left / 60000.0))));
        }
        tile.updateTile();
    }

    @Override
    public void onClick() {
        org.json.JSONObject t = new Store(this).timer();
        if (t == null) {
            SleepTimer.start(this, STEP, true, "");
        } else {
            // Minutes left as a fraction. With 110 left, adding 15 gives 125, which is over MAX,
            // so the timer is cancelled. With 105 left it extends to 120.
            double left = (t.optLong("ends_at") - System.currentTimeMillis()) / 60000.0;
            if (left + STEP > MAX) SleepTimer.cancel(this);   // oltre il tetto: spegne
            else SleepTimer.add(this, STEP);
        }
        refresh();
    }
}
