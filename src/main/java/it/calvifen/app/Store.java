package it.calvifen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Storage cifrato:
 *  - chiave AES in AndroidKeyStore (hardware-backed quando disponibile, non esportabile)
 *  - token cifrato AES/GCM in SharedPreferences (non in chiaro su disco).
 *
 * Tre file di prefs:
 *  - "casse_pc" = il PC abbinato, token cifrato compreso;
 *  - "casse_data" = dati generati dall'uso: lo storico dei brani, le
 *                 statistiche e i dati "bs_" delle casse;
 *  - "casse" = le preferenze (nomi casse, ultima connessa, toggle).
 */
class Store {
    /**
     * Alias of the single AES key that protects the token. Renaming it leaves the stored token
     * unreadable, so token() returns null and the PC must be paired again.
     */
    private static final String KEY_ALIAS = "casse_token_key";

    final SharedPreferences p;      // preferenze (casse)
    final SharedPreferences pc;     // PC abbinato (casse_pc)
    final SharedPreferences data;   // dati d'uso (casse_data)

    /** Le chiavi che appartengono a "casse_pc" dalle versioni a file singolo:
     *  la migrazione unica le sposta lasciando sul posto ciò che non le riguarda. */
    static final String[] PC_KEYS = {"token_enc", "host", "port", "name", "ts_host"};

    /**
     * Every Store runs both migration checks. Once the old "token" is gone and "split_v1" is set,
     * this only costs two reads.
     */
    Store(Context ctx) {
        Context app = ctx.getApplicationContext();
        p = app.getSharedPreferences("casse", Context.MODE_PRIVATE);
        pc = app.getSharedPreferences("casse_pc", Context.MODE_PRIVATE);
        data = app.getSharedPreferences("casse_data", Context.MODE_PRIVATE);
        // Migrazione da versioni vecchie (token in chiaro).
        String legacy = p.getString("token", null);
        // The plain-text token is removed only after setToken succeeds. If the keystore fails,
        // setToken throws and the old value stays for the next try.
        if (legacy != null) {
            setToken(legacy);
            p.edit().remove("token").apply();
        }
        // "split_v1" stays in "casse" and marks the split as done, so migrate() runs only until
        // one run completes.
        if (!p.getBoolean("split_v1", false)) migrate();
    }

    /** Sposta una volta sola le chiavi vecchie: chiavi del PC → casse_pc (così
     *  come sono), storico e "bs_" → casse_data, tutto il resto resta. */
    private void migrate() {
        SharedPreferences.Editor keep = p.edit(), pcEdit = pc.edit(),
                dataEdit = data.edit();
        for (java.util.Map.Entry<String, ?> e : p.getAll().entrySet()) {
            String k = e.getKey();
            // PC_KEYS go to "casse_pc", while "history" and "bs_" keys go to "casse_data". Any
            // other key gets null and stays where it is.
            SharedPreferences.Editor dest = java.util.Arrays.asList(PC_KEYS).contains(k)
                    ? pcEdit
                    : (k.equals("history") || k.startsWith("bs_")) ? dataEdit : null;
            if (dest == null) continue;
            Object v = e.getValue();
            // Integer, Boolean and Long keep their type. Strings and any other value are written
            // back through String.valueOf.
            if (v instanceof Integer) dest.putInt(k, (Integer) v);
            else if (v instanceof Boolean) dest.putBoolean(k, (Boolean) v);
            else if (v instanceof Long) dest.putLong(k, (Long) v);
            else dest.putString(k, String.valueOf(v));
            // Only moved keys are removed from "casse", and that happens in the same commit that
            // sets the flag.
            keep.remove(k);
        }
        // commit (sincrono) prima del flag: un crash a metà rifa la copia,
        // copia con put → niente doppioni.
        pcEdit.commit();
        dataEdit.commit();
        keep.putBoolean("split_v1", true).commit();
    }

    // ── Token cifrato ────────────────────────────────────────────────────────
    String token() {
        String enc = pc.getString("token_enc", null);
        if (enc == null) return null;
        try {
            // NO_WRAP matches the encoding in setToken, so the string has no line breaks.
            byte[] raw = Base64.decode(enc, Base64.NO_WRAP);
            // layout: 12 byte IV | ciphertext+tag
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag with the IV read from the first 12 bytes, mirroring the layout written
            // by setToken.
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, raw, 0, 12));
            // doFinal checks the GCM tag, so a changed or truncated value throws instead of
            // returning wrong text.
            byte[] plain = c.doFinal(raw, 12, raw.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;   // key persa / token corrotto: ri-abbina
        }
    }

    void setToken(String token) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed. The keystore cipher makes a fresh one for each call, and getIV
            // reads it back.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // Stored as IV followed by ciphertext and tag, the layout token() expects.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            pc.edit().putString("token_enc",
                    Base64.encodeToString(out, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // Failure is thrown, not swallowed. Callers such as savePairing then stop before
            // writing the address.
            throw new RuntimeException("Keystore non disponibile", e);
        }
    }

    /**
     * The key is created on first use. Its GCM mode with no padding must match the
     * "AES/GCM/NoPadding" used above.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore needs load(null) before any lookup.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS))
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    // ── Pairing / connessione ────────────────────────────────────────────────
    boolean paired() { return pc.contains("token_enc"); }
    String host() { return pc.getString("host", ""); }
    /** Indirizzo Tailscale del PC. Vuoto se il PC non ne ha uno. */
    String tsHost() { return pc.getString("ts_host", ""); }
    int port() { return pc.getInt("port", MainActivity.DEFAULT_PORT); }
    String pcName() { return pc.getString("name", "PC"); }

    /** Gli indirizzi da provare, nell'ordine: prima la LAN, poi Tailscale. */
    String[] hosts() {
        // When the Tailscale address is empty or equals the LAN address, only one host is
        // returned, so none is tried twice.
        String lan = host(), ts = tsHost();
        if (ts.isEmpty() || ts.equals(lan)) return new String[]{lan};
        return new String[]{lan, ts};
    }

    void savePairing(String host, int port, String token, String name, String tsHost) {
        // The token is saved first. If it throws, host, port and name are left unchanged.
        setToken(token);
        pc.edit().putString("host", host).putInt("port", port)
                .putString("name", name)
                .putString("ts_host", tsHost == null ? "" : tsHost).apply();
    }

    void forgetPc() {
        // Clearing removes token_enc, so paired() becomes false. The keystore key stays and is
        // reused.
        pc.edit().clear().apply();
    }

    /** Cambia host/porta del PC abbinato. */
    void saveAddress(String host, int port) {
        pc.edit().putString("host", host).putInt("port", port).apply();
    }

    /** Soprannome dato da te a una cassa, per MAC. Null = nessun soprannome. */
    String nickname(String mac) {
        return p.getString("nick_" + mac, null);
    }

    /** Vuoto = cancella il soprannome. */
    void setNickname(String mac, String nick) {
        // Nicknames are stored trimmed, and a blank one counts as none.
        if (nick == null || nick.trim().isEmpty())
            p.edit().remove("nick_" + mac).apply();
        else
            p.edit().putString("nick_" + mac, nick.trim()).apply();
    }

    /** MAC della cassa preferita, o in mancanza dell'ultima connessa. */
    String favorite() {
        String f = p.getString("favorite", null);
        return f != null ? f : p.getString("last_connected", null);
    }
    void setFavorite(String mac) { p.edit().putString("favorite", mac).apply(); }
    void setLastConnected(String mac) { p.edit().putString("last_connected", mac).apply(); }

    /** Notifiche del servizio: attive di default. */
    boolean notifyEnabled() { return p.getBoolean("notify", true); }
    void setNotify(boolean on) { p.edit().putBoolean("notify", on).apply(); }

    /** Copertine online: spento di default. */
    boolean onlineCovers() { return p.getBoolean("online_covers", false); }
    void setOnlineCovers(boolean on) { p.edit().putBoolean("online_covers", on).apply(); }

    /** Onboarding completato. */
    boolean onboarded() { return p.getBoolean("onboarded", false); }
    void setOnboarded() { p.edit().putBoolean("onboarded", true).apply(); }

    /** Il timer salvato, con {@code ends_at}. Null = nessun timer o timer
     *  già scaduto. */
    org.json.JSONObject timer() {
        try {
            String raw = p.getString("timer", null);
            if (raw == null) return null;
            org.json.JSONObject t = new org.json.JSONObject(raw);
            // A missing "ends_at" reads as 0, so the timer counts as expired. An expired timer is
            // reported as absent but stays stored.
            if (t.optLong("ends_at") < System.currentTimeMillis()) return null;
            return t;
        } catch (Exception e) { return null; }
    }

    void setTimer(org.json.JSONObject t) {
        if (t == null) p.edit().remove("timer").apply();
        else p.edit().putString("timer", t.toString()).apply();
    }
}
