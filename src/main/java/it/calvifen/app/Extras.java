/*
 * Extends a broadcast receiver with static helpers whose state lives in Store preferences: on/off
 * flags, a capped listening log, a synced-lyrics lookup, per-Bluetooth-device volume memory, a
 * night volume cap, battery drain and charge-cycle tracking, and settings backup. Most state is a
 * JSON string in Store's p (settings) or data (logs), parsed and rewritten whole on each call. The
 * night alarm and boot or package-replaced broadcasts reach onReceive, which reapplies the cap and
 * schedules the next alarm. setNight and importBackup reschedule right after writing, so alarms
 * follow the stored settings.
 */
package it.calvifen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/* Volume per dispositivo, volume notturno, registro ascolti, battery health, backup/import, testi sincronizzati. */
public class Extras extends BroadcastReceiver {
    /**
     * A key never written reads as defaultOn(k), so unset flags behave as their defaults.
     */
    static boolean flag(Context c, String k) { return new Store(c).p.getBoolean(k, defaultOn(k)); }
    /**
     * Only these three keys default to off; every other key, including unknown ones, defaults to
     * on.
     */
    static boolean defaultOn(String k) {
        switch (k) { case "pc_notif": case "auto_resume": case "weekly": return false;
            default: return true; }
    }
    static void setFlag(Context c, String k, boolean v) { new Store(c).p.edit().putBoolean(k, v).apply(); }

    /**
     * Every key here also appears in BACKUP_KEYS, so all toggles travel through export and import.
     */
    static final String[] FLAGS = {"auto_pause","remember_volume","battery_warn","battery_full","pc_notif","auto_resume","weekly","haptics","lyrics"};

    // Registro ascolti (locale): ultimi 60, collassando le ripetizioni identiche consecutive.
    private static String lastSong;
    /**
     * Synchronized so concurrent calls cannot interleave the read-modify-write of the stored log.
     * lastSong lives only in memory, so after a restart the first song is checked against the
     * stored top entry instead. Stats.song runs only for a song that differs from the previous
     * one.
     */
    static synchronized void historySee(Context c, String title, String artist, String album, String app, boolean allowed) {
        if (!allowed || title == null || title.isEmpty()) return;
        // Album and app are left out of the key, so the same song from another player counts as a
        // repeat.
        String key = title + "|" + artist;
        if (key.equals(lastSong)) return;
        lastSong = key;
        Stats.song(c, title, artist);
        try {
            JSONArray old = history(c), arr = new JSONArray();
            JSONObject top = old.length() > 0 ? old.getJSONObject(0) : null;
            JSONObject e = new JSONObject();
            e.put("title", title); e.put("artist", artist == null ? "" : artist);
            e.put("album", album == null ? "" : album); e.put("app", app == null ? "" : app);
            // Seconds since the epoch, kept as a fractional double.
            e.put("at", System.currentTimeMillis() / 1000.0);
            // The new entry goes first; the copy loop then starts at index 1 when the stored top
            // has the same key, replacing it with a fresh timestamp, and stops once 60 entries are
            // held.
            arr.put(e);
            /* Le riprese che tornano al brano alto si collassano anche se l'app notificatrice cambia o manca. */
            for (int i = top != null && key.equals(top.optString("title") + "|" + top.optString("artist")) ? 1 : 0;
                 i < old.length() && arr.length() < 60; i++) arr.put(old.get(i));
            // The whole list is rewritten as one string; any JSON error leaves the stored log
            // untouched.
            new Store(c).data.edit().putString("history", arr.toString()).apply();
        } catch (Exception ignored) {}
    }
    /**
     * Returns an empty array when nothing is stored or the stored text does not parse.
     */
    static JSONArray history(Context c) {
        try { return new JSONArray(new Store(c).data.getString("history", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /* LRCLIB (senza chiave). Titolo/artista → {synced:[[sec,riga],...], plain} o {}. */
    static JSONObject lyrics(String artist, String title, String album, double durSec) {
        // Stays empty on no match or on any exception; "offline" is set only when the first
        // request fails outright.
        JSONObject out = new JSONObject();
        try {
            // A null artist or title makes URLEncoder throw, which ends in the catch and returns
            // the empty object.
            String q = "artist_name=" + URLEncoder.encode(artist, "UTF-8")
                     + "&track_name=" + URLEncoder.encode(title, "UTF-8");
            // Album and duration are appended only when known; duration is rounded to whole
            // seconds, e.g. 215.6 becomes 216.
            Object o = get("https://lrclib.net/api/get?" + q
                     + (album != null && !album.isEmpty() ? "&album_name=" + URLEncoder.encode(album, "UTF-8") : "")
                     + (durSec > 0 ? "&duration=" + Math.round(durSec) : ""));
            // get returns null only on an exception; a non-200 status gives "" and falls through
            // to the search.
            if (o == null) { out.put("offline", true); return out; }
            JSONObject res = null;
            // A direct hit is used only if it carries synced or plain text; otherwise the search
            // runs.
            if (o instanceof JSONObject && (!((JSONObject) o).optString("syncedLyrics").isEmpty()
                    || !((JSONObject) o).optString("plainLyrics").isEmpty())) res = (JSONObject) o;
            else { /* Ricerca per artista e titolo: prima i testi sincronizzati, poi quelli semplici. */
                // The search sends only artist and title; a failed or non-array reply leaves res
                // null, so the result is empty without the offline flag.
                Object s = get("https://lrclib.net/api/search?" + q);
                if (s instanceof JSONArray) {
                    JSONArray a = (JSONArray) s;
                    // First pass takes the first result with synced text; the second pass runs
                    // only if none had any.
                    for (int i = 0; i < a.length() && res == null; i++)
                        if (!a.getJSONObject(i).optString("syncedLyrics").isEmpty()) res = a.getJSONObject(i);
                    for (int i = 0; i < a.length() && res == null; i++)
                        if (!a.getJSONObject(i).optString("plainLyrics").isEmpty()) res = a.getJSONObject(i);
                }
            }
            if (res != null) {
                JSONArray synced = new JSONArray();
                // Each "[mm:ss.xx] text" line becomes [seconds, text], e.g. "[01:23.45] Hello"
                // gives [83.45, "Hello"]; lines that do not match, such as blanks, are skipped.
                for (String line : res.optString("syncedLyrics").split("\n")) {
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("^\\[(\\d+):(\\d+(?:\\.\\d+)?)\\](.*)$").matcher(line.trim());
                    if (m.matches()) { JSONArray p = new JSONArray();
                        p.put(Integer.parseInt(m.group(1)) * 60 + Double.parseDouble(m.group(2)));
                        p.put(m.group(3).trim()); synced.put(p); }
                }
                // "synced" is present only when at least one line parsed; "instrumental" is set
                // whenever a result was chosen.
                if (synced.length() > 0) out.put("synced", synced);
                if (!res.optString("plainLyrics").isEmpty()) out.put("plain", res.optString("plainLyrics"));
                out.put("instrumental", res.optBoolean("instrumental"));
            }
        } catch (Exception ignored) {}
        return out;
    }
    /**
     * Returns the parsed body on status 200, "" on any other status, and null on any exception,
     * including timeouts and unparseable bodies. The connection is released in finally on every
     * path.
     */
    static Object get(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(8000); c.setRequestProperty("User-Agent", "Calvifen/1.0");
            if (c.getResponseCode() != 200) return "";
            String s = MainActivity.readAll(c.getInputStream()).trim();
            // A body starting with "[" is parsed as an array, anything else as an object.
            return s.startsWith("[") ? new JSONArray(s) : new JSONObject(s);
        } catch (Exception e) { return null; }    /* null = offline, "" = non trovato */
        finally { if (c != null) c.disconnect(); }
    }

    /* Volume per dispositivo: memorizza al distacco, ripristina alla riconnessione. */
    static String btOutput(AudioManager am) {
        // Below API 28 there is no device, so volume memory does nothing. Otherwise the first
        // Bluetooth output with a 17-character address is returned, uppercased so stored keys
        // match regardless of case.
        if (Build.VERSION.SDK_INT < 28) return null;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if ((t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || t == AudioDeviceInfo.TYPE_BLE_SPEAKER) && d.getAddress()!=null && d.getAddress().length() == 17)
                return d.getAddress().toUpperCase();
        }
        return null;
    }
    static int percent(AudioManager am) {
        int m = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Rounds to the nearest percent, e.g. step 7 of 15 gives 46.7, so 47; a zero maximum gives
        // 0.
        return m > 0 ? Math.round(100f * am.getStreamVolume(AudioManager.STREAM_MUSIC) / m) : 0;
    }
    static void setPercent(AudioManager am, int pct) {
        int m = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamps to 0..100 before mapping back, e.g. 47% of 15 gives 7.05, so step 7; flag 0 shows
        // no volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(m * Math.max(0, Math.min(100, pct)) / 100f), 0);
    }
    /**
     * Saves the current percent under "vol_" plus the address only when the flag is on and a
     * Bluetooth output is active; an unchanged value is not rewritten.
     */
    static void rememberVolume(Context c, AudioManager am) {
        if (!flag(c, "remember_volume")) return;
        String addr = btOutput(am); if (addr == null) return;
        SharedPreferences p = new Store(c).p;
        int now = percent(am);
        if (p.getInt("vol_" + addr, -1) != now) p.edit().putInt("vol_" + addr, now).apply();
    }
    static void restoreVolume(Context c, String addr) {
        if (!flag(c, "remember_volume") || addr == null) return;
        // Uppercased to match the key built from btOutput; -1 means nothing was saved.
        int saved = new Store(c).p.getInt("vol_" + addr.toUpperCase(), -1);
        if (saved < 0) return;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Restores only if that same device is still the current output.
        if (addr.equalsIgnoreCase(btOutput(am))) setPercent(am, saved);   /* ancora collegato? */
    }

    /* Modalità notturna. */
    static JSONObject night(Context c) {
        // Missing fields get defaults without being saved; a parse failure returns an empty
        // object, which nightActive treats as disabled.
        try { JSONObject o = new JSONObject(new Store(c).p.getString("night", "{}"));
            if (!o.has("from")) o.put("from", "23:00"); if (!o.has("to")) o.put("to", "07:00");
            if (!o.has("max")) o.put("max", 30);        if (!o.has("enabled")) o.put("enabled", false);
            return o; } catch (Exception e) { return new JSONObject(); }
    }
    static void setNight(Context c, boolean on, String from, String to, int max) {
        try { JSONObject o = new JSONObject(); o.put("enabled", on); o.put("from", from); o.put("to", to);
            // The cap is kept between 5 and 100 percent.
            o.put("max", Math.max(5, Math.min(100, max)));
            new Store(c).p.edit().putString("night", o.toString()).apply(); } catch (Exception ignored) {}
        // Rescheduling and clamping right after saving means enabling inside the window lowers the
        // volume at once.
        scheduleNight(c); clampNight(c);
    }
    /**
     * "HH:MM" to minutes past midnight, e.g. "23:30" gives 1410; malformed input gives 0.
     */
    static int minutes(String hhmm) { try { String[] p = hhmm.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); } catch (Exception e) { return 0; } }
    static boolean nightActive(Context c) {
        JSONObject n = night(c);
        if (!n.optBoolean("enabled")) return false;
        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int from = minutes(n.optString("from")), to = minutes(n.optString("to"));
        // With 23:00 to 07:00, from 1380 and to 420 wrap midnight, so 02:00 (120) is active. When
        // from equals to the window covers the whole day.
        return from < to ? now >= from && now < to : now >= from || now < to;  /* a cavallo di mezzanotte */
    }
    /**
     * Only lowers the volume, never raises it.
     */
    static void clampNight(Context c) {
        if (!nightActive(c)) return;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        int max = night(c).optInt("max", 30);
        if (percent(am) > max) setPercent(am, max);
    }
    /**
     * Caps a requested percent, e.g. 80 becomes 30 inside an active window with max 30.
     */
    static int nightCap(Context c, int pct) { return nightActive(c) ? Math.min(pct, night(c).optInt("max", 30)) : pct; }
    /**
     * The fixed request code and action always yield the same PendingIntent, so cancel clears any
     * earlier alarm; when disabled nothing new is set.
     */
    static void scheduleNight(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(c, 12, new Intent(c, Extras.class).setAction("it.calvifen.app.NIGHT"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        JSONObject n = night(c);
        if (!n.optBoolean("enabled")) return;
        Calendar cal = Calendar.getInstance();
        int from = minutes(n.optString("from"));
        cal.set(Calendar.HOUR_OF_DAY, from / 60); cal.set(Calendar.MINUTE, from % 60); cal.set(Calendar.SECOND, 0);
        // A start time already past, or within a second, moves to tomorrow.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 1000) cal.add(Calendar.DATE, 1);
        // A one-shot alarm at the window start; onReceive schedules the next day's.
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    /**
     * A reboot clears alarms, so boot and package replacement also reschedule Stats and redisplay
     * the sleep timer, beyond the night work shared with the alarm.
     */
    @Override public void onReceive(Context c, Intent in) {
        String a = in.getAction();
        if ("it.calvifen.app.NIGHT".equals(a) || Intent.ACTION_BOOT_COMPLETED.equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) { clampNight(c); scheduleNight(c); }
        if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a))
            { Stats.schedule(c); SleepTimer.showOngoing(c); }
    }

    /* Campionamento opportunistico della batteria: serve un calo di almeno 3 punti. */
    static double batterySample(Context c, String key, int level) {   /* ritorna le ore residue stimate, -1 se non stimabili */
        // Samples are [milliseconds, level] pairs under "bs_" plus the key in data.
        SharedPreferences p = new Store(c).data; String k = "bs_" + key;
        try {
            JSONArray arr = new JSONArray(p.getString(k, "[]")), keep = new JSONArray();
            long now = System.currentTimeMillis();
            // Reads at most the last 40 samples and keeps those under 24 hours old.
            for (int i = Math.max(0, arr.length() - 40); i < arr.length(); i++) {
                JSONArray e = arr.getJSONArray(i);
                if (now - e.getLong(0) < 86400000L) keep.put(e);
            }
            JSONArray tail = keep.length()>0?keep.getJSONArray(keep.length()-1):null;
            // A sample is appended only when the level differs from the last kept one.
            if (tail == null || tail.getInt(1) != level) { JSONArray e = new JSONArray(); e.put(now); e.put(level); keep.put(e); }
            p.edit().putString(k, keep.toString()).apply();
            /* Misura solo il segmento odierno: dopo una ricarica non deve ereditare un deficit precedente. */
            int anchor = keep.length()-1;
            // Walks back while each earlier sample is not lower and under 12 hours old, stopping
            // at a rise such as a charge.
            while (anchor > 0 && keep.getJSONArray(anchor-1).getInt(1) >= keep.getJSONArray(anchor).getInt(1)
                    && now - keep.getJSONArray(anchor-1).getLong(0) < 43200000L) anchor--;
            JSONArray first = keep.getJSONArray(anchor);
            double hours = (now - first.getLong(0)) / 3600000.0, used = first.getInt(1) - level;
            // Needs 20 minutes and 3 points of drop. E.g. 80% two hours ago, now 74: used 6, rate
            // 3 per hour, 74 / 3 gives about 24.7 hours.
            return hours < 0.33 || used < 3 ? -1 : level / (used / hours);
        } catch (Exception e) { return -1; }
    }

    /* Batteria intelligente: stato complessivo + cicli ricavati dalle scariche vere. */
    static synchronized boolean batteryLearn(Context c, String key, int pct) {
        // State lives under "bh_" plus the key; the return is true once per climb to 100.
        SharedPreferences p = new Store(c).data; String k = "bh_" + key; boolean full = false;
        try { JSONObject h = new JSONObject(p.getString(k, "{}")); long now = System.currentTimeMillis();
            if (!h.has("first")) h.put("first", now);
            // A rise of 10 or more since the last reading, while not already marked charging,
            // counts one cycle.
            int last = h.optInt("last", -1); if (last >= 0 && pct >= last + 10 && !h.optBoolean("charging")) {
                /* Scatto sopra il rumore: una vera ricarica, non un sobbalzo della lettura. */
                h.put("charging", true); h.put("cycles", h.optInt("cycles") + 1);
            }
            // Requiring a previous reading below 100 keeps repeated 100s from firing again;
            // full_told clears at 90 or below.
            if (pct == 100 && last >= 0 && last < 100 && !h.optBoolean("full_told")) { full = true; h.put("full_told", true); h.put("full_at", now); }
            if (last >= 0 && pct < last) {
                h.put("charging", false);
                long t = h.optLong("seg_t", 0); int lp = h.optInt("seg_p", -1);
                // A new drain segment starts when none exists or its stored level is below the
                // current one.
                if (t == 0 || lp < pct) { h.put("seg_t", now); h.put("seg_p", last); }
                else {
                    /* Si registra un tasso solo dopo almeno un'ora e 5 punti di scarica. */
                    double hours = (now - t) / 3600000.0, used = lp - pct;
                    // E.g. from 90 to 82 over 1.5 hours: 8 / 1.5 gives 5.33 per hour.
                    if (hours >= 1 && used >= 5) {
                        JSONArray r = h.optJSONArray("rates"); if (r == null) { r = new JSONArray(); h.put("rates", r); }
                        double rate = used / hours;
                        // A rate from the same segment start replaces the previous one, so each
                        // segment keeps one entry; at most 80 are kept, dropping the oldest.
                        if (r.length() > 0 && r.getJSONArray(r.length() - 1).getLong(0) == t) r.remove(r.length() - 1);
                        JSONArray e = new JSONArray(); e.put(t); e.put(Math.round(rate * 100) / 100.0); r.put(e);
                        while (r.length() > 80) r.remove(0);
                    }
                }
            }
            // Any rise ends the current drain segment.
            if (pct > last && last >= 0) { h.remove("seg_t"); h.remove("seg_p"); }
            if (pct <= 90) h.put("full_told", false);   /* rinnovo del ciclo */
            h.put("last", pct); h.put("last_at", now);
            p.edit().putString(k, h.toString()).apply(); } catch (Exception ignored) {}
        return full;
    }
    /**
     * runtime_h is 100 divided by the mean rate of the last 30 days, or of the newest entry if
     * none is recent; e.g. 5 per hour gives 20 hours.
     */
    static JSONObject batteryHealth(Context c, String key) {
        JSONObject o = new JSONObject();
        try { SharedPreferences p = new Store(c).data;
            JSONObject h = new JSONObject(p.getString("bh_" + key, "{}"));
            o.put("last", h.optInt("last", -1)); o.put("last_at", h.optLong("last_at", 0));
            o.put("first", h.optLong("first", 0)); o.put("cycles", h.optInt("cycles")); o.put("full_at", h.optLong("full_at", 0));
            JSONArray r = h.optJSONArray("rates"); int n = r==null?0:r.length(); o.put("samples", n);
            if (n > 0) {
                long now = System.currentTimeMillis(); double recent = 0, first = 0; int rn = 0, fn = 0;
                for (int i = 0; i < n; i++) { JSONArray e = r.getJSONArray(i);
                    if (now - e.getLong(0) < 30L*86400000L) { recent += e.getDouble(1); rn++; }
                    if (i < 5) { first += e.getDouble(1); fn++; } }
                if (rn == 0) { recent = r.getJSONArray(n-1).getDouble(1); rn = 1; }
                double hours = 100 / (recent / rn);
                o.put("runtime_h", Math.round(hours * 10) / 10.0);
                long spanMs = now - r.getJSONArray(0).getLong(0);
                // Health needs 10 rates spanning over 30 days and compares against the first five,
                // capped at 100, e.g. 16 against 20 hours gives 80.
                if (n >= 10 && spanMs > 30L*86400000L && fn > 0) {
                    double base = 100 / (first / fn);
                    o.put("runtime_first_h", Math.round(base * 10) / 10.0);
                    o.put("health", Math.min(100, Math.round(hours / base * 100)));
                }
            }
            // Raw level samples are returned as stored.
            o.put("levels", new JSONArray(p.getString("bs_" + key, "[]")));
        } catch (Exception ignored) {}
        return o;
    }

    /* Backup/import: impostazioni e registro ascolti. Il look arriva come stringa JSON. */
    static final String[] BACKUP_KEYS = {"favorite","notify","online_covers","alarm","auto_pause",
        "remember_volume","battery_warn","battery_full","night","pc_notif","auto_resume","weekly","haptics","lyrics"};
    /**
     * Keys starting with these prefixes are backed up as well as the fixed list.
     */
    static final String[] BACKUP_PREFIX = {"nick_","vol_"};

    /**
     * Only listed or prefixed keys from p are copied, plus the log from data as text. An invalid
     * look string throws after settings are added, returning them without look.
     */
    static JSONObject exportBackup(Context c, String lookJson) {
        JSONObject o = new JSONObject();
        try { Store s = new Store(c); JSONObject data = new JSONObject();
            for (Map.Entry<String, ?> e : s.p.getAll().entrySet()) {
                String k = e.getKey();
                boolean ok = Arrays.asList(BACKUP_KEYS).contains(k);
                for (String pre : BACKUP_PREFIX) if (k.startsWith(pre)) ok = true;
                if (ok) data.put(k, e.getValue());
            }
            String h = s.data.getString("history", null); if (h != null) data.put("history", h);
            o.put("app", "controller-casse-phone"); o.put("version", 1);
            // Local time without a zone marker.
            o.put("exported", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date()));
            o.put("settings", data);
            if (lookJson != null && !lookJson.isEmpty()) o.put("look", new JSONObject(lookJson));
        } catch (Exception ignored) {}
        return o;
    }
    /* Ritorna il numero di impostazioni ripristinate. */
    static int importBackup(Context c, JSONObject root) throws Exception {
        // Rejects input without the expected app marker or a settings object, using the localized
        // message.
        if (!"controller-casse-phone".equals(root.optString("app")) || root.optJSONObject("settings") == null)
            throw new Exception(c.getString(R.string.err_not_backup));
        JSONObject data = root.getJSONObject("settings");
        Store s = new Store(c); SharedPreferences.Editor e = s.p.edit(); int n = 0;
        for (Iterator<String> it = data.keys(); it.hasNext();) {
            String k = it.next(); boolean ok = Arrays.asList(BACKUP_KEYS).contains(k);
            for (String pre : BACKUP_PREFIX) if (k.startsWith(pre)) ok = true;
            // The log is handled before the whitelist check, saved only if it parses as an array,
            // and counted.
            if (k.equals("history")) { try { new JSONArray(String.valueOf(data.get(k))); s.data.edit().putString("history", String.valueOf(data.get(k))).apply(); n++; } catch (Exception ig){} continue; }
            if (!ok) continue;
            Object v = data.get(k);
            // Whole numbers arrive as Integer or Long and are stored as int, truncating Longs; any
            // other value, including strings such as night, is stored as its text.
            if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Long) e.putInt(k, ((Long) v).intValue());
            else e.putString(k, String.valueOf(v));
            n++;
        }
        // All settings are committed together, then alarms are rescheduled from the restored
        // values.
        e.apply();
        scheduleNight(c); MusicAlarm.schedule(c); Stats.schedule(c);
        return n;
    }
}
