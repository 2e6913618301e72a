package it.calvifen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Statistiche sul telefono: tutti i dati restano sul device.
 *  - ascolti: {@code ms} (musica ascoltata) e {@code top} (tracce →conteggio)
 *    per giorno, eliminati dopo 3 settimane;
 *  - connessioni: {@code spk} accumula il tempo con ogni altoparlante connesso;
 *  - report settimanale (domenica): minuti/brani, brano più ascoltato,
 *    altoparlante più usato e confronto con la settimana prima. Si spegne da
 *    Extras.
 */
public class Stats extends BroadcastReceiver {

    private static final int KEEP_DAYS = 21;

    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ms));
    }

    private static JSONObject load(SharedPreferences p) {
        try { return new JSONObject(p.getString("stats", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static JSONObject today(JSONObject all, long now) throws Exception {
        String k = day(now);
        JSONObject t = all.optJSONObject(k);
        if (t == null) {
            t = new JSONObject();
            all.put(k, t);
            // Al primo dato del giorno si eliminano i giorni più vecchi di KEEP_DAYS.
            String oldest = day(now - KEEP_DAYS * 86400000L);
            JSONArray names = all.names();
            for (int i = 0; names != null && i < names.length(); i++)
                if (names.getString(i).compareTo(oldest) < 0)
                    all.remove(names.getString(i));
        }
        return t;
    }

    private static void save(SharedPreferences p, JSONObject all) {
        p.edit().putString("stats", all.toString()).apply();
    }

    /** Conta un brano ascoltato. Le chiavi portano un separatore per
     *  spezzarle in titolo+artista. */
    static synchronized void song(Context ctx, String title, String artist) {
        Store store = new Store(ctx);
        try {
            JSONObject all = load(store.data);
            JSONObject t = today(all, System.currentTimeMillis());
            t.put("songs", t.optInt("songs") + 1);
            JSONObject top = t.optJSONObject("top");
            if (top == null) { top = new JSONObject(); t.put("top", top); }
            String key = title + "\u0001" + (artist == null ? "" : artist);
            if (!top.has(key) && top.length() >= 60) {
                // Oltre 60 tracce distinte al giorno si contano solo quelle
                // già presenti.
            } else top.put(key, top.optInt(key) + 1);
            save(store.data, all);
        } catch (Exception ignored) {}
    }

    /** Musica ascoltata. Un intervallo nullo o oltre le 12 ore si scarta. */
    static synchronized void played(Context ctx, long ms) {
        if (ms <= 0 || ms > 12 * 3600 * 1000L) return;
        Store store = new Store(ctx);
        try {
            JSONObject all = load(store.data);
            JSONObject t = today(all, System.currentTimeMillis());
            t.put("ms", t.optLong("ms") + ms);
            save(store.data, all);
        } catch (Exception ignored) {}
    }

    // ── Connessioni per altoparlante ─────────────────────────────────────────

    /** Una cassa si è (ri)connessa: l'ora si salva nelle prefs dei dati. */
    static void speakerOn(Context ctx, String key) {
        new Store(ctx).data.edit().putLong("conn_" + key,
                System.currentTimeMillis()).apply();
    }

    static synchronized void speakerOff(Context ctx, String key) {
        Store store = new Store(ctx);
        long since = store.data.getLong("conn_" + key, 0);
        store.data.edit().remove("conn_" + key).apply();
        long ms = System.currentTimeMillis() - since;
        if (since <= 0 || ms <= 0 || ms > 24 * 3600 * 1000L) return;
        try {
            JSONObject all = load(store.data);
            JSONObject t = today(all, System.currentTimeMillis());
            JSONObject spk = t.optJSONObject("spk");
            if (spk == null) { spk = new JSONObject(); t.put("spk", spk); }
            spk.put(key, spk.optLong(key) + ms);
            save(store.data, all);
        } catch (Exception ignored) {}
    }

    // ── Report settimanale ───────────────────────────────────────────────────

    /** Totali di 7 giorni terminanti da {@code back} giorni fa. */
    private static JSONObject window(JSONObject all, int back) throws Exception {
        JSONObject week = new JSONObject(), top = new JSONObject(),
                    spk = new JSONObject();
        long ms = 0;
        int songs = 0;
        long now = System.currentTimeMillis();
        for (int i = back; i < back + 7; i++) {
            JSONObject t = all.optJSONObject(day(now - i * 86400000L));
            if (t == null) continue;
            ms += t.optLong("ms");
            songs += t.optInt("songs");
            for (java.util.Iterator<String> it = (t.optJSONObject("top") != null
                    ? t.optJSONObject("top") : new JSONObject()).keys(); it.hasNext(); ) {
                String k = it.next();
                top.put(k, top.optInt(k) + t.optJSONObject("top").optInt(k));
            }
            JSONObject s = t.optJSONObject("spk");
            for (java.util.Iterator<String> it = (s != null ? s : new JSONObject()).keys();
                    it.hasNext(); ) {
                String k = it.next();
                spk.put(k, spk.optLong(k) + s.optLong(k));
            }
        }
        week.put("ms", ms);
        week.put("songs", songs);
        week.put("top", top);
        week.put("spk", spk);
        return week;
    }

    /** Dati del report per la settimana conclusa: cifre di questa settimana,
     *  confronto con la settimana prima, brano e altoparlante in cima. */
    static JSONObject weekly(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            Store store = new Store(ctx);
            JSONObject all = load(store.data);
            JSONObject week = window(all, 0), prev = window(all, 7);
            // Connessioni ancora aperte: si aggiunge il tempo trascorso finora.
            JSONObject spk = week.getJSONObject("spk");
            for (java.util.Map.Entry<String, ?> e : store.data.getAll().entrySet()) {
                if (!e.getKey().startsWith("conn_")) continue;
                long since = (Long) e.getValue(),
                    ms = System.currentTimeMillis() - since;
                String k = e.getKey().substring(5);
                if (ms > 0 && ms < 24 * 3600 * 1000L)
                    spk.put(k, spk.optLong(k) + ms);
            }
            out.put("minutes", week.getLong("ms") / 60000);
            out.put("prev_minutes", prev.getLong("ms") / 60000);
            out.put("songs", week.getInt("songs"));
            out.put("prev_songs", prev.getInt("songs"));
            // Brano più ascoltato: chiave titolo\u0001artista.
            JSONObject top = week.getJSONObject("top");
            String best = null;
            int bestN = 0;
            for (java.util.Iterator<String> it = top.keys(); it.hasNext(); ) {
                String k = it.next();
                if (top.getInt(k) > bestN) { bestN = top.getInt(k); best = k; }
            }
            if (best != null) {
                String[] parts = best.split("\u0001", 2);
                JSONObject song = new JSONObject();
                song.put("title", parts[0]);
                song.put("artist", parts.length > 1 ? parts[1] : "");
                song.put("count", bestN);
                out.put("top", song);
            }
            // Altoparlante più usato: MAC → nome.
            String spkBest = null;
            long spkMax = 0;
            for (java.util.Iterator<String> it = spk.keys(); it.hasNext(); ) {
                String k = it.next();
                if (spk.getLong(k) > spkMax) { spkMax = spk.getLong(k); spkBest = k; }
            }
            if (spkBest != null && spkMax >= 60000) {
                JSONObject sp = new JSONObject();
                String nick = store.nickname(spkBest);
                if (nick == null) {
                    try {
                        android.bluetooth.BluetoothAdapter ad =
                                android.bluetooth.BluetoothAdapter.getDefaultAdapter();
                        android.bluetooth.BluetoothDevice dev =
                                ad != null ? ad.getRemoteDevice(spkBest) : null;
                        if (dev != null) nick = PhoneAudio.displayName(store, dev);
                        else nick = spkBest;
                    } catch (Exception e) { nick = spkBest; }
                }
                sp.put("name", nick);
                sp.put("minutes", spkMax / 60000);
                out.put("speaker", sp);
            }
        } catch (Exception ignored) {}
        return out;
    }

    // ── Scheduler (domenica sera) ────────────────────────────────────────────

    static final String ACT_WEEKLY = "it.calvifen.app.WEEKLY";

    static android.app.PendingIntent pending(Context ctx) {
        return android.app.PendingIntent.getBroadcast(ctx, 14,
                new Intent(ctx, Stats.class).setAction(ACT_WEEKLY),
                android.app.PendingIntent.FLAG_UPDATE_CURRENT
                        | android.app.PendingIntent.FLAG_IMMUTABLE);
    }

    static void schedule(Context ctx) {
        android.app.AlarmManager am = (android.app.AlarmManager)
                ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(pending(ctx));
        if (!Extras.flag(ctx, "weekly")) return;
        // Prossima domenica alle 19.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SUNDAY);
        c.set(java.util.Calendar.HOUR_OF_DAY, 19);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        while (c.getTimeInMillis() <= System.currentTimeMillis() + 60_000)
            c.add(java.util.Calendar.WEEK_OF_YEAR, 1);
        am.set(android.app.AlarmManager.RTC, c.getTimeInMillis(), pending(ctx));
    }

    /** Durata in minuti, in forma leggibile per il report. */
    static String duration(Context ctx, long minutes) {
        if (minutes < 60) return ctx.getString(R.string.dur_min, minutes);
        return ctx.getString(R.string.dur_hm, minutes / 60, minutes % 60);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!ACT_WEEKLY.equals(intent.getAction())) return;
        schedule(ctx);                        // settimana dopo, sempre
        if (!Extras.flag(ctx, "weekly")) return;
        JSONObject d = weekly(ctx);
        long minutes = d.optLong("minutes");
        if (minutes < 1) return;              // settimana vuota: niente notifica
        Notifier.show(ctx, 81, ctx.getString(R.string.n_weekly_title),
                ctx.getString(R.string.n_weekly_text, duration(ctx, minutes),
                        d.optInt("songs")));
    }
}
