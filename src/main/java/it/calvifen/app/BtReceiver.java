/*
 * Turns Bluetooth broadcasts for audio devices into notifications and small follow-up actions.
 * onReceive drops intents that have no device or whose class is not audio, then branches on the
 * action: connect, disconnect, bonding, or battery level. Connect and disconnect update
 * statistics, the widget and the quick-settings tile, and may resume or pause playback. The
 * connect branch also hands delayed work to a thread. Battery events feed the Extras learning and
 * estimation helpers and use SharedPreferences flags per device address so that each warning fires
 * once until the level climbs back.
 */
package it.calvifen.app;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.service.quicksettings.TileService;

/**
 * Riceve i segnali di sistema e li traduce in notifiche:
 *  - connessione / disconnessione di un trasmettitore audio → avviso.
 *  - primo abbinamento (bonding → bonded) → avviso di nuovo dispositivo.
 *  - livello batteria cambiato → avviso di carica completa, di autonomia
 *    residua e sotto soglia, una volta sola, poi si riarma sopra soglia.
 */
public class BtReceiver extends BroadcastReceiver {

    /**
     * The extra key and action name are spelled out as literal strings and matched against the
     * incoming intent.
     */
    static final String EXTRA_BATTERY = "android.bluetooth.device.extra.BATTERY_LEVEL";
    static final String ACTION_BATTERY = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) return;

        String kind;
        try { kind = PhoneAudio.kind(device.getBluetoothClass()); }
        catch (SecurityException e) { return; } // permesso CONNECT revocato
        if (!PhoneAudio.isAudio(kind)) return;

        Store store = new Store(ctx);
        // le notifiche parlano col nome che l'utente vede nell'app
        String name = PhoneAudio.displayName(store, device);
        // Notification ids come from this hash plus fixed offsets: base for connect, disconnect
        // and new pairing (each replaces the last), +1 for low battery, +2 for runout, +3 for full
        // charge.
        int base = device.getAddress().hashCode();
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            store.setLastConnected(device.getAddress());
            // conteggio delle connessioni
            store.p.edit().putInt("connections",
                    store.p.getInt("connections", 0) + 1).apply();
            Stats.speakerOn(ctx, device.getAddress());
            // A negative value means the level is unknown, so the generic "ready" text is shown
            // instead.
            int battery = PhoneAudio.battery(device);
            String body = battery >= 0
                    ? ctx.getString(R.string.n_battery, battery)
                    : ctx.getString(R.string.n_ready);
            Notifier.show(ctx, base, ctx.getString(R.string.n_connected, name), body);
            updateTile(ctx);

            // Qualche secondo dopo la connessione si riapplicano il volume
            // salvato e il limite notturno, in un thread fuori dal
            // BroadcastReceiver.
            String address = device.getAddress();
            Context appCtx = ctx.getApplicationContext();
            // goAsync keeps the broadcast alive while the thread sleeps; finish in the finally
            // block releases it on every path, including exceptions.
            BroadcastReceiver.PendingResult pending = goAsync();
            new Thread(() -> {
                try {
                    Thread.sleep(3500);
                    Extras.restoreVolume(appCtx, address);
                    Extras.clampNight(appCtx);
                    // auto-play: only if nothing's already playing
                    AudioManager am = (AudioManager)
                            appCtx.getSystemService(Context.AUDIO_SERVICE);
                    // Playback starts only when the flag is set, no music is already active and an
                    // audio route is found through Extras.btOutput.
                    if (Extras.flag(appCtx, "auto_resume") && am != null
                            && !am.isMusicActive()
                            && Extras.btOutput(am) != null) {
                        new PhoneAudio(appCtx).mediaCommand("play", 0);
                    }
                    SpeakerWidget.updateAll(appCtx);
                } catch (Exception e) {
                    // best effort
                } finally {
                    pending.finish();
                }
            }).start();
            return;
        }

        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            Stats.speakerOff(ctx, device.getAddress());
            Notifier.show(ctx, base, ctx.getString(R.string.n_disconnected, name),
                    ctx.getString(R.string.n_disconnected_text));
            updateTile(ctx);
            AudioManager am = (AudioManager)
                    ctx.getSystemService(Context.AUDIO_SERVICE);
            if (Extras.flag(ctx, "auto_pause") && am != null && am.isMusicActive()) {
                new PhoneAudio(ctx.getApplicationContext()).mediaCommand("pause", 0);
            }
            return;
        }

        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int old = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            // Only the BONDING to BONDED transition counts as a new pairing, so re-bonds from
            // other states stay silent.
            if (state == BluetoothDevice.BOND_BONDED && old == BluetoothDevice.BOND_BONDING) {
                Notifier.show(ctx, base, ctx.getString(R.string.n_new, name),
                        ctx.getString(R.string.n_new_text));
            }
            return;
        }

        if (ACTION_BATTERY.equals(action)) {
            // A missing extra gives -1, which skips both the learning block and the low-level
            // check.
            int level = intent.getIntExtra(EXTRA_BATTERY, -1);
            if (level >= 0) {
                if (Extras.batteryLearn(ctx, device.getAddress(), level)
                        && Extras.flag(ctx, "battery_full")) {
                    Notifier.show(ctx, base + 3, ctx.getString(R.string.n_full, name),
                            ctx.getString(R.string.n_full_text));
                }
                // autonomia residua stimata, in ore
                double runoutHours = Extras.batterySample(ctx, device.getAddress(), level);
                String warnKey = "est_" + device.getAddress();
                // Above 60 the runout latch is cleared; warnings require level 50 or below, so
                // from 51 to 60 neither firing nor re-arming happens.
                if (level > 60) {
                    store.p.edit().remove(warnKey).apply(); // re-arm
                } else if (Extras.flag(ctx, "battery_warn")
                        && runoutHours > 0 && runoutHours <= 0.75 && level <= 50
                        && !store.p.getBoolean(warnKey, false)) {
                    store.p.edit().putBoolean(warnKey, true).apply();
                    // minuti arrotondati a multipli di 5, almeno 5
                    long mins = Math.max(5, Math.round(runoutHours * 60 / 5) * 5);
                    Notifier.show(ctx, base + 2,
                            ctx.getString(R.string.n_runout, name, mins),
                            ctx.getString(R.string.n_battery, level));
                }
            }
            String key = "low_" + device.getAddress();
            // Fires once at 20 or below; the latch is cleared only above 25, so levels 21 to 25
            // keep the current state and avoid repeat alerts near the threshold.
            if (level >= 0 && level <= 20) {
                if (!store.p.getBoolean(key, false)) {
                    store.p.edit().putBoolean(key, true).apply();
                    Notifier.show(ctx, base + 1, ctx.getString(R.string.n_low, name, level),
                            ctx.getString(R.string.n_low_text));
                }
            } else if (level > 25) {
                store.p.edit().remove(key).apply(); // re-arm
            }
        }
    }

    /**
     * Refreshes the widget and asks the system to rebind the tile service so it redraws; failures
     * from the tile request are ignored.
     */
    static void updateTile(Context ctx) {
        SpeakerWidget.updateAll(ctx);              // aggiorna anche il widget
        try {
            TileService.requestListeningState(ctx,
                    new ComponentName(ctx, SpeakerTile.class));
        } catch (Exception ignored) {}
    }
}
