/*
 * Drives a paired PC from a media-style notification by posting JSON actions to the PC's
 * /api/action endpoint. enabled gates the feature: the pc_notif preference, pairing and
 * notification permission must all hold. A tap arrives in onReceive as one of the A_ actions,
 * which becomes a request body posted on a background thread. After a short wait, refresh queries
 * the PC through now and redraws the notification through show, or hides it. post tries each known
 * host in turn and keeps the first 200 reply, and null data renders an unreachable state with a
 * retry button.
 */
package it.calvifen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Telecomando del PC dal telefono: player e volume, tramite una notifica
 * in stile media le cui azioni arrivano a questo receiver.
 * Ogni tap invia il comando e poi ridisegna la notifica con lo stato letto dal PC.
 */
public class PcRemote extends BroadcastReceiver {

    /**
     * Separate from Notifier's channel and created with low importance, so redraws after each tap
     * stay quiet.
     */
    static final String CHANNEL = "pc";
    /**
     * Fixed id, so every show replaces the same notification.
     */
    static final int ID = 90;
    /**
     * The A_ actions are compile-time constants, which onReceive needs to use them as switch
     * labels.
     */
    static final String A_PREV   = "it.calvifen.app.PC_PREV";
    static final String A_TOGGLE = "it.calvifen.app.PC_TOGGLE";
    static final String A_NEXT   = "it.calvifen.app.PC_NEXT";
    static final String A_UP     = "it.calvifen.app.PC_UP";
    static final String A_DOWN   = "it.calvifen.app.PC_DOWN";
    static final String A_REFRESH = "it.calvifen.app.PC_REFRESH";

    static boolean enabled(Context c) {
        Store st = new Store(c);
        // All three must hold; otherwise show and refresh remove the notification.
        return st.p.getBoolean("pc_notif", false) && st.paired() && Notifier.allowed(c);
    }

    /** POST autenticato al PC provando in ordine gli indirizzi noti; null se nessuno risponde con 200. */
    static JSONObject post(Context c, JSONObject body) {
        Store st = new Store(c);
        // Hosts are tried in st.hosts order, and an unreachable host costs up to its connect
        // timeout before the next is tried.
        for (String host : st.hosts()) {
            if (host == null || host.isEmpty()) continue;
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL("http://" + host + ":" + st.port() + "/api/action")
                        .openConnection();
                // indirizzi Tailscale: timeout di connessione più largo
                boolean tailscale = host.startsWith("100.") || host.contains(".ts.net");
                con.setConnectTimeout(tailscale ? 3500 : 2000);
                con.setReadTimeout(6000);
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Authorization", "Bearer " + st.token());
                try (OutputStream os = con.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // A non-200 reply or any exception moves on to the next host; only a 200 body is
                // parsed and returned.
                if (con.getResponseCode() == 200)
                    return new JSONObject(MainActivity.readAll(con.getInputStream()));
            } catch (Exception ignored) {
            } finally {
                // Each host's connection is released before the next attempt.
                if (con != null) con.disconnect();
            }
        }
        return null;
    }

    static JSONObject now(Context c) {
        try {
            JSONObject r = post(c, new JSONObject().put("action", "now"));
            // Returns "data" only when the reply has ok true; null otherwise, which show renders
            // as the unreachable state.
            return r != null && r.optBoolean("ok") ? r.optJSONObject("data") : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Each action gets its own request code (92 to 97) and action string, so their PendingIntents
     * stay distinct.
     */
    static PendingIntent action(Context c, String a, int rc) {
        return PendingIntent.getBroadcast(c, rc, new Intent(c, PcRemote.class).setAction(a),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void hide(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID);
    }

    static void show(Context c, JSONObject data) {
        if (!enabled(c)) { hide(c); return; }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created on the first show that passes the enabled check.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    c.getString(R.string.ch_pc), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(c.getString(R.string.ch_pc_desc));
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Store st = new Store(c);
        String title, sub;
        boolean playing = false;
        if (data == null) {
            title = c.getString(R.string.pc_unreachable_name, st.pcName());
            sub = c.getString(R.string.pc_tap_retry);
        } else {
            playing = data.optBoolean("playing");
            // Falls back to the no-music text when the PC reports nothing active or an empty
            // title.
            title = data.optBoolean("active") && !data.optString("title").isEmpty()
                    ? data.optString("title") : c.getString(R.string.pc_no_music);
            String artist = data.optString("artist");
            String out = data.optString("output");
            // isNull is true for a missing or JSON-null volume, and then no volume suffix is
            // appended.
            String vol = data.isNull("volume") ? "" : c.getString(R.string.vol_suffix, data.optInt("volume"));
            // Example: with no artist, host "Desk" and output "Speakers", the line reads "Desk ·
            // Speakers" followed by the volume suffix. Without a host field it falls back to
            // pcName.
            sub = (artist.isEmpty() ? data.optString("host", st.pcName()) : artist)
                    + (out.isEmpty() ? "" : " · " + out) + vol;
        }
        PendingIntent open = PendingIntent.getActivity(c, 91,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(sub)
                .setSubText("PC · " + st.pcName())
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (data == null) {
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_w_refresh),
                    c.getString(R.string.a_retry), action(c, A_REFRESH, 96)).build());
            // The single retry action is index 0 in the compact view.
            b.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0));
        } else {
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_w_minus),
                    c.getString(R.string.a_vol_down), action(c, A_DOWN, 92)).build());
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_w_prev),
                    c.getString(R.string.a_prev), action(c, A_PREV, 93)).build());
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c,
                    playing ? R.drawable.ic_w_pause : R.drawable.ic_w_play),
                    c.getString(playing ? R.string.a_pause : R.string.a_play), action(c, A_TOGGLE, 94)).build());
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_w_next),
                    c.getString(R.string.a_next), action(c, A_NEXT, 95)).build());
            b.addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_w_plus),
                    c.getString(R.string.a_vol_up), action(c, A_UP, 97)).build());
            // The compact view shows previous, play/pause and next (indices 1 to 3); the volume
            // buttons appear only when expanded.
            b.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(1, 2, 3));
        }
        nm.notify(ID, b.build());
    }

    /** Ridisegna la notifica subito se abilitata, la spegne altrimenti. */
    static void refresh(Context c) {
        // now does network I/O, so callers must run this off the main thread, as onReceive does.
        if (enabled(c)) show(c, now(c)); else hide(c);
    }

    @Override
    public void onReceive(Context ctx0, Intent intent) {
        Context ctx = ctx0.getApplicationContext();
        String act = intent.getAction();
        if (act == null) return;
        // goAsync keeps the broadcast open while the network work runs on the new thread.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                switch (act) {
                    case A_PREV:    body.put("action", "media").put("cmd", "prev"); break;
                    case A_NEXT:    body.put("action", "media").put("cmd", "next"); break;
                    case A_TOGGLE:  body.put("action", "media").put("cmd", "toggle"); break;
                    case A_UP:      body.put("action", "volume_default_step").put("value", true); break;
                    case A_DOWN:    body.put("action", "volume_default_step").put("value", false); break;
                    // A_REFRESH and any other action post nothing and only redraw the
                    // notification.
                    default:        body = null;
                }
                if (body != null) {
                    // post's result is ignored. The following sleep (150 ms for volume, 700 ms
                    // otherwise) gives the PC time to apply the command before the state is read
                    // back.
                    post(ctx, body);
                    // Attesa breve e poi si chiede al PC: cosi la notifica mostra
                    // lo stato vero (e l'icona play/pausa giusta).
                    Thread.sleep(act.equals(A_UP) || act.equals(A_DOWN) ? 150 : 700);
                }
                refresh(ctx);
            } catch (Exception ignored) {
            } finally {
                // The broadcast is always finished, even when posting or redrawing fails.
                pr.finish();
            }
        }).start();
    }
}
