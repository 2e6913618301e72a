/*
 * Runs the app's single screen: a WebView that shows either bundled local pages (phone speaker
 * controls, setup) or the paired home server's HTTP dashboard. The navigation methods swap pages
 * and rebind the JavaScript object "AndroidApp", a full Bridge for local pages or a reduced
 * DashBridge for the remote dashboard. onDashboard and activeHost record where the view currently
 * is. Network work (UDP broadcast then subnet scan, token checks, pairing, actions) runs on the
 * shared executor and reports back through callJs, which posts to the UI thread. Shortcut intents
 * are stored in pendingShortcut, which the page collects once through takeShortcut.
 */
package it.calvifen.app;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unica Activity: scopre la casa, gestisce l'associazione e apre la dashboard
 * della casa (http, in LAN o via Tailscale).
 */
public class MainActivity extends Activity {

    /**
     * A server's hello reply or UDP answer must carry this value in its "app" field; hello and
     * udpDiscover drop any reply without it.
     */
    static final String APP_ID = "controller-casse";
    static final String BG = "#0e1116";
    /**
     * Used when a discovered entry has no port, when splitHostPort finds no valid port, and as the
     * only port that subnetScan probes.
     */
    static final int DEFAULT_PORT = 8765;
    static final int DISCOVERY_PORT = 8766;
    /**
     * Request codes for startActivityForResult. onActivityResult matches them: REQ_EXPORT writes
     * pendingExport to the chosen file, and REQ_IMPORT reads a backup from it.
     */
    static final int REQ_EXPORT = 41;
    static final int REQ_IMPORT = 42;
    /**
     * URLs starting with this prefix always pass allowed(). showPhone and showSetup build their
     * page URLs from it.
     */
    static final String ASSETS = "file:///android_asset/";
    // Azioni delle scorciatoie statiche.
    static final String SC_CONNECT = "it.calvifen.app.SHORTCUT_CONNECT";
    /**
     * Matched against the incoming intent action in handleShortcut. Any other action there returns
     * false.
     */
    static final String SC_TIMER = "it.calvifen.app.SHORTCUT_TIMER";
    static final String SC_ALARM = "it.calvifen.app.SHORTCUT_ALARM";

    FrameLayout root;
    WebView web;
    Store store;
    PhoneAudio phone;
    /**
     * Volatile because bridge threads, the executor and the UI thread all read it. It is true only
     * from loadDashboard until the next showPhone or showSetup.
     */
    volatile boolean onDashboard = false;
    /**
     * Last host that passed verification or was loaded. pcAction and updateInstall reuse it to
     * skip a fresh reachablePc round. revoke, reset and refreshPcStatus may set it to null.
     */
    volatile String activeHost = null;
    /**
     * Shared pool for every blocking call. onDestroy shuts it down, so onStop checks isShutdown
     * before submitting more work.
     */
    final ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * JSON text of the last shortcut action. handleShortcut writes it, sometimes from an executor
     * thread, and takeShortcut reads and clears it.
     */
    volatile String pendingShortcut = null;                 // azione attesa lato telefono
    /**
     * Created only on API 33 and above. Every use checks for null, so older versions rely on
     * onBackPressed alone.
     */
    Back33 back;

    // Gestione del tasto indietro su Android 13+ (API 33) tramite OnBackInvokedCallback.
    static final class Back33 {
        final MainActivity activity;
        final android.window.OnBackInvokedCallback callback;
        /**
         * Tracks whether callback is currently registered. It is read and written only inside the
         * UI-thread block, so the early return in set prevents a double registration or the
         * removal of a callback that was never added.
         */
        boolean on = false;

        Back33(final MainActivity activity) {
            this.activity = activity;
            // Built once so that the same instance can later be passed to
            // unregisterOnBackInvokedCallback. A fresh method reference would not match the
            // registered one.
            this.callback = activity::goBack;
        }

        /**
         * Posted to the UI thread because setBackState calls it from the WebView's JavaScript
         * thread.
         */
        void set(final boolean enable) {
            activity.runOnUiThread(() -> {
                if (enable == on) return;
                on = enable;
                final android.window.OnBackInvokedDispatcher d = activity.getOnBackInvokedDispatcher();
                if (enable) d.registerOnBackInvokedCallback(
                        android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
                else d.unregisterOnBackInvokedCallback(callback);
            });
        }
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new Store(this);
        // Written only when the key is absent, so later launches keep the first timestamp.
        if (!store.p.contains("first_run")) store.p.edit().putLong("first_run", System.currentTimeMillis()).apply();

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor(BG));
        web = new WebView(this);
        // The page background colour is set both on root and on the WebView. setLookColors later
        // replaces both together.
        web.setBackgroundColor(Color.parseColor(BG));       // niente flash bianco
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);                       // persistenza per le pagine
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);                        // niente file:// dall'app
        s.setAllowContentAccess(false);
        s.setGeolocationEnabled(false);
        s.setSupportMultipleWindows(false);
        // Applica la scala del testo di sistema alla WebView, cosi' le impostazioni
        // di accessibilita' del telefono vengono rispettate.
        s.setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));

        // Filters every navigation. Returning false lets the WebView load the URL. Returning true
        // blocks it inside the view, and https URLs are then handed to an external app through
        // ACTION_VIEW, with a missing handler silently ignored.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Allowed URLs are the bundled assets and the paired server's own http host and
                // port; see allowed().
                if (allowed(u)) return false;
                // URL fuori whitelist: solo https si apre all'esterno, il resto si ferma qui
                if ("https".equals(u.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                }
                return true;
            }

            // Errors for images or scripts are ignored. Only a main-frame failure while the
            // dashboard is showing sends the user back with the #pcoff anchor.
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // La dashboard di casa non e' piu' raggiungibile (PC spento / connessione persa):
                // solo per la pagina principale, e solo sulla dashboard, si torna al telefono.
                if (req.isForMainFrame() && onDashboard) showPhone("pcoff");
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Insets di sistema: padding per barre di sistema e tastiera.
        if (Build.VERSION.SDK_INT >= 30) {
            // Only API 30 and above get this listener. The root padding keeps the WebView clear of
            // the system bars and above the soft keyboard. Returning CONSUMED stops the same
            // insets from being applied again to children.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                // The union of bar and keyboard insets is used, so with the keyboard open the
                // bottom padding is the keyboard height rather than the navigation bar's.
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }

        setContentView(root);

        // Must exist before handleShortcut, because the connect shortcut reads phone.a2dp and
        // phone.adapter.
        phone = new PhoneAudio(this);
        if (Build.VERSION.SDK_INT >= 33) back = new Back33(this);
        // Runs before showPhone, so any shortcut is already pending by the time phone.html loads.
        handleShortcut(getIntent());                         // app avviata da scorciatoia di sistema?
        showPhone(null);
        // Kept off the UI thread because reachablePc and the update check perform blocking HTTP
        // calls. The result reaches the page through onPcStatus.
        exec.execute(this::refreshPcStatus);                 // verifica in background se casa e' raggiungibile
    }

    @Override
    protected void onNewIntent(Intent i) {                  // app gia' aperta: nuova scorciatoia di sistema
        super.onNewIntent(i);
        // Replaces the stored intent so that later getIntent calls see this action and not the
        // launch intent.
        setIntent(i);
        // From the dashboard, showPhone reloads the phone page, which then finds the pending
        // shortcut. If the phone page is already loaded, deliverShortcut notifies it directly.
        if (handleShortcut(i)) {
            if (onDashboard) showPhone(null);
            else deliverShortcut();
        }
    }

    /** Legge un'eventuale azione di scorciatoia. Ritorna true se ne ha trovata una. */
    boolean handleShortcut(Intent i) {
        // A null intent or an action-less intent means there is no shortcut.
        final String a = i != null ? i.getAction() : null;
        if (a == null) return false;
        try {
            final JSONObject out = new JSONObject();
            // Connect with no favourite falls through to the common code with result "nofav". With
            // a favourite, the method returns true at once while the connection is attempted on
            // the executor.
            if (SC_CONNECT.equals(a)) {
                final String mac = store.favorite();
                out.put("kind", "connect");
                if (mac == null) {
                    out.put("result", "nofav");
                } else {
                    // Attesa breve del profilo A2DP: la scorciatoia puo' scattare a caldo a
                    // servizio gia' pronto, a freddo (app chiusa) no. Poi si applica il toggle.
                    exec.execute(() -> {
                        try {
                            // Waits at most 12 × 150 ms = 1.8 s for the A2DP proxy to appear. If
                            // it is still null, setConnected is tried anyway and its own outcome
                            // decides "ok" or "denied".
                            for (int k = 0; k < 12 && phone.a2dp == null; k++) Thread.sleep(150);
                            // The display name is optional. A failure here leaves "name" out but
                            // still attempts the connection.
                            try { out.put("name", PhoneAudio.displayName(store, phone.adapter.getRemoteDevice(mac))); }
                            catch (Exception ignored) {}
                            out.put("result", phone.setConnected(mac, true) ? "ok" : "denied");
                            BtReceiver.updateTile(this);
                        } catch (Exception ignored) {}
                        // Assigned even when the block above threw, carrying whatever fields were
                        // already set, so the page always receives an answer.
                        pendingShortcut = out.toString();
                        // This signal comes from the worker thread after the result exists. For
                        // the other shortcuts the page picks the result up on load instead.
                        callJs("onShortcutReady", "null");
                    });
                    i.setAction(Intent.ACTION_MAIN);   // al riavvio della WebView non rifare il trigger
                    return true;
                }
            } else if (SC_TIMER.equals(a)) {
                // Starts the timer immediately, with the same argument order timerStart uses: 30
                // minutes, fade on, empty stopRadio.
                SleepTimer.start(this, 30, true, "");   // 30 minuti
                out.put("kind", "timer").put("minutes", 30);
            } else if (SC_ALARM.equals(a)) {
                // Only records the request. Opening the alarm UI is left to the page.
                out.put("kind", "alarm");
            } else return false;
            pendingShortcut = out.toString();
            // Resetting the action stops a recreated activity, which reads getIntent again, from
            // repeating the shortcut.
            i.setAction(Intent.ACTION_MAIN);
            return true;
        } catch (Exception e) { return false; }
    }

    /** UI del telefono gia' pronta: consegna la scorciatoia. */
    void deliverShortcut() { callJs("onShortcutReady", "null"); }

    /** Collega il canale nativo "AndroidApp": ponte ridotto sulla dashboard della casa,
     *  ponte completo sulle pagine locali. */
    void setBridge(boolean enable) {
        // Removing first keeps exactly one object under the name. The WebView applies interface
        // changes only from the next page load, which is why every caller rebinds before calling
        // loadUrl.
        web.removeJavascriptInterface("AndroidApp");
        web.addJavascriptInterface(enable ? new DashBridge() : new Bridge(), "AndroidApp");
    }

    boolean allowed(Uri u) {
        String urlStr = u.toString();
        if (urlStr.startsWith(ASSETS)) return true;
        if (!"http".equals(u.getScheme()) || u.getHost() == null) return false;
        if (u.getPort() != store.port()) return false;
        for (String h : store.hosts()) if (u.getHost().equalsIgnoreCase(h)) return true;
        return false;
    }

    // ---- navigazione UI ----

    void showPhone(String anchor) {
        // The flag is cleared before loading, so a load error on the phone page cannot trigger
        // onReceivedError's return path again.
        onDashboard = false;
        setBridge(false);
        // Back is released here; the phone page may claim it again through setBackState.
        if (back != null) back.set(false);
        // An anchor becomes a fragment: showPhone("revoked") loads phone.html#revoked.
        web.loadUrl(ASSETS + "phone.html" + (anchor != null ? "#" + anchor : ""));
    }

    void showSetup() {
        onDashboard = false;
        setBridge(false);
        // Setup claims back, so goBack runs and returns to the phone page.
        if (back != null) back.set(true);
        web.loadUrl(ASSETS + "setup.html");
    }

    void loadDashboard(String host) {
        // Without a saved token there is no dashboard to open, so the phone page is shown instead.
        String tok = store.token();
        if (tok == null) { showPhone(null); return; }
        // These fields and the reduced bridge are set before loadUrl so the new page gets
        // DashBridge and error handling treats it as the dashboard.
        onDashboard = true;
        activeHost = host;
        setBridge(true);
        if (back != null) back.set(true);
        try {
            // The token goes in the "t" query parameter, URL-encoded: a token "a+b/c" becomes
            // a%2Bb%2Fc. If encoding fails, the phone page is shown.
            web.loadUrl("http://" + host + ":" + store.port() + "/?t=" + URLEncoder.encode(tok, "UTF-8"));
        } catch (Exception e) { showPhone(null); }
    }

    /** Chiama window.fn(arg) nella pagina caricata, se la funzione esiste.
     *  runOnUiThread rende sicura la chiamata anche da altri thread. */
    void callJs(String fn, String arg) {
        // Produces window.fn&&window.fn(arg), so a page without that function ignores the call.
        // arg is inserted as raw JavaScript, so callers pass JSON text, "null", or a string
        // already wrapped by JSONObject.quote.
        runOnUiThread(() -> web.evaluateJavascript("window." + fn + "&&window." + fn + "(" + arg + ")", null));
    }

    /**
     * Can be called from any thread. Clearing the pairing, remote and cookies happens on the
     * caller's thread, and only the page switch is posted to the UI.
     */
    void revoked() {
        store.forgetPc();
        PcRemote.hide(this);
        activeHost = null;
        CookieManager.getInstance().removeAllCookies(null);
        runOnUiThread(() -> showPhone("revoked"));
    }

    // ---- scoperta/verifica ----

    /** Ritorna l'host che ha verificato il token salvato, oppure null. */
    String reachablePc() {
        // Blocking. It tries stored hosts in order, and the first one that returns 200 wins. A 401
        // or 403 means the token was rejected: the pairing is dropped and the loop stops. Any
        // other code, including -1 for a timeout, moves on to the next host.
        String tok = store.token();
        if (tok == null) return null;
        for (String h : store.hosts()) {
            int code = check(h, store.port(), tok);
            if (code == 200) return h;
            if (code == 401 || code == 403) { revoked(); break; }   // token revocato
        }
        return null;
    }

    /** Riscoperta della casa in LAN (l'IP puo' cambiare col DHCP).
     *  Se un server al nuovo indirizzo accetta il token salvato, lo salva e ritorna l'host. */
    String rediscoverPc() {
        // Blocking for as long as findServers takes: up to about 1.6 s of UDP listening, plus up
        // to 15 s of subnet scan if UDP finds nothing.
        String tok = store.token();
        if (tok == null) return null;
        JSONArray found = findServers();
        for (int i = 0; i < found.length(); i++) {
            JSONObject c = found.optJSONObject(i);
            String h = c.optString("host");
            int port = c.optInt("port", DEFAULT_PORT);
            // Unlike reachablePc, a 401 here does not revoke; the candidate is simply skipped.
            if (check(h, port, tok) == 200) {
                // Stores the new address so that later reachablePc calls hit it first time.
                store.saveAddress(h, port);
                return h;
            }
        }
        return null;
    }

    /** Riverifica credenziali e stato e avvisa la pagina del telefono. */
    void refreshPcStatus() {
        // When unpaired, no network call is made and the page receives paired=false, online=false.
        String h = store.paired() ? reachablePc() : null;
        // Updated even to null, so pcAction verifies again after the PC becomes unreachable.
        activeHost = h;
        callJs("onPcStatus", pcStatusJson(h != null, h));
        // Solo se casa e' davvero raggiungibile: niente rete sprecata quando e' spenta.
        if (h != null) {
            // Uses the host just verified and the saved token. A null result sends nothing to the
            // page.
            JSONObject upd = AppUpdater.check(this, h, store.port(), store.token());
            if (upd != null) callJs("onUpdate", upd.toString());
            syncNames();   // nomi: si uniscono quelli di tutti i telefoni della casa
        }
        // Telecomando del PC: col PC raggiungibile ne mostra lo stato, altrimenti null.
        if (PcRemote.enabled(this)) PcRemote.show(this, h != null ? PcRemote.now(this) : null);
    }

    /** Giro nomi: porta al PC i nomi personalizzati di questo telefono e scarica
     *  quelli degli altri. Passa per /api/action dall'app nativa. */
    long lastNamesSync = 0;

    void syncNames() {
        // 600 000 ms is 10 minutes. The timestamp is updated before the request, so a failed sync
        // also waits the full interval.
        if (System.currentTimeMillis() - lastNamesSync < 600_000) return;   // ogni 10 min
        lastNamesSync = System.currentTimeMillis();
        try {
            JSONObject mine = new JSONObject();
            // Preference keys such as "nick_aa:bb:cc:dd:ee:ff" lose their five-character prefix
            // and are uppercased, giving "AA:BB:CC:DD:EE:FF".
            for (java.util.Map.Entry<String, ?> e : store.p.getAll().entrySet())
                if (e.getKey().startsWith("nick_"))
                    mine.put(e.getKey().substring(5).toUpperCase(), String.valueOf(e.getValue()));
            // Blocking call through pcAction. Any failure, including a revocation, is swallowed by
            // the outer catch.
            JSONObject resp = pcAction(new JSONObject().put("action", "names_sync").put("names", mine));
            JSONObject data = resp.optJSONObject("data");
            if (data == null) return;
            boolean changed = false;
            for (java.util.Iterator<String> it = data.keys(); it.hasNext();) {
                String mac = it.next();
                String alias = data.optString(mac);
                if (alias.isEmpty()) continue;
                // Both the received key and its lowercase form are checked, because local
                // nicknames may be stored in either case. An alias is stored only when neither
                // exists.
                if (store.nickname(mac) == null && store.nickname(mac.toLowerCase()) == null) {
                    store.setNickname(mac, alias);   // mai sovrascrivere i nomi gia' scelti
                    changed = true;
                }
            }
            if (changed) callJs("onPhoneChanged", "null");   // la lista ridisegna coi nomi nuovi
        } catch (Exception ignored) {}
    }

    // ---- import/esporta backup via SAF ----

    String pendingExport = null;

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker or an empty result does nothing, and pendingExport stays as it was.
        if (res != RESULT_OK || data == null || data.getData() == null) return;
        final Uri uri = data.getData();
        // File I/O and the backup import run on the executor. The results reach the page through
        // callJs.
        exec.execute(() -> {
            try {
                if (req == REQ_EXPORT && pendingExport != null) {
                    // Mode "wt" truncates, so a shorter backup fully replaces an existing file's
                    // content.
                    try (OutputStream os = getContentResolver().openOutputStream(uri, "wt")) {
                        os.write(pendingExport.getBytes(StandardCharsets.UTF_8));
                    }
                    callJs("onBackupDone", JSONObject.quote(getString(R.string.backup_saved)));
                } else if (req == REQ_IMPORT) {
                    // readAll returns "" for a null stream, and new JSONObject("") then throws,
                    // which reports onBackupError.
                    String text = readAll(getContentResolver().openInputStream(uri));
                    JSONObject snap = new JSONObject(text);
                    // The count n is inserted into the restored message.
                    int n = Extras.importBackup(this, snap);
                    // Alla pagina torna l'aspetto salvato nel backup.
                    JSONObject lk = snap.optJSONObject("look");
                    callJs("onBackupRestored", lk != null ? lk.toString() : "null");
                    callJs("onBackupDone", JSONObject.quote(getString(R.string.backup_restored, n)));
                }
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                callJs("onBackupError", JSONObject.quote(getString(R.string.backup_failed, String.valueOf(e.getMessage()))));
            }
        });
    }

    String pcStatusJson(boolean online, String host) {
        try {
            JSONObject o = new JSONObject();
            o.put("paired", store.paired());
            o.put("online", online);
            o.put("name", store.pcName());
            // "via" is "" when offline, "tailscale" when the host equals the stored tsHost, and
            // "lan" for any other host.
            o.put("via", host == null ? "" : (host.equals(store.tsHost()) ? "tailscale" : "lan"));
            // True whenever a non-empty tsHost was saved at pairing time.
            o.put("tailscale", !store.tsHost().isEmpty());
            return o.toString();
        } catch (Exception e) { return "null"; }
    }

    // ---- pulsanti volume ----
    // Sulla dashboard i tasti volume vanno alla pagina (volume del PC), non al telefono;
    // onKeyUp li consuma per non farli arrivare al sistema.

    @Override
    public boolean onKeyDown(int code, android.view.KeyEvent e) {
        // On the dashboard, both volume keys go to the page's appVolumeKey with true for up and
        // false for down, and are consumed.
        final boolean up = code == android.view.KeyEvent.KEYCODE_VOLUME_UP;
        if (onDashboard && (up || code == android.view.KeyEvent.KEYCODE_VOLUME_DOWN)) {
            web.evaluateJavascript("window.appVolumeKey&&window.appVolumeKey(" + up + ")", null);
            return true;
        }
        // Other keys, and all keys on local pages, keep their default behaviour, so there the
        // phone's own volume changes.
        return super.onKeyDown(code, e);
    }

    @Override
    public boolean onKeyUp(int code, android.view.KeyEvent e) {
        // The matching key-up events are consumed too, so the system never sees half of a volume
        // key press.
        if (onDashboard && (code == android.view.KeyEvent.KEYCODE_VOLUME_UP
                || code == android.view.KeyEvent.KEYCODE_VOLUME_DOWN)) return true;
        return super.onKeyUp(code, e);
    }

    // ---- tasto indietro ----
    // Stessa logica di goBack().

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() { goBack(); }

    void goBack() {
        // The page is asked first. evaluateJavascript returns the JSON-encoded result, so a
        // handled back arrives as the text "true". A page without appBack returns "false".
        web.evaluateJavascript("window.appBack?window.appBack():false", v -> {
                    if ("true".equals(v)) return;
                    // fuori da un overlay: dalla schermata telefono si esce,
                    // da ogni altra pagina si torna al telefono.
                    if (!onDashboard && web.getUrl() != null && web.getUrl().contains("phone.html")) {
                        // On API 33+ the task goes to the background. Older versions fall back to
                        // the default back handling.
                        if (back != null) moveTaskToBack(true);   // Android 13+
                        else super.onBackPressed();
                    } else showPhone(null);
                });
    }

    /**
     * Runs for every permission request (codes 1 and 3) whether or not anything was granted. The
     * 400 ms delay gives the profiles time to rebind before the page refreshes.
     */
    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        // i profili si riagganciano appena arriva il permesso
        phone.bindProfiles();
        // rimanda alla pagina lo stato aggiornato
        web.postDelayed(() -> callJs("onPhoneChanged", "null"), 400);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web null check covers a resume before the WebView exists. Only local pages are
        // notified.
        if (!onDashboard && web != null) callJs("onPhoneChanged", "null");   // rientro da Impostazioni: ricarica con permessi nuovi
        // Aggiornamento a ogni variazione di volume.
        try {
            // Registered in onResume and unregistered in onPause, so volume changes are tracked
            // only while the activity is in the foreground. Exceptions from repeated or missing
            // registration are ignored.
            IntentFilter f = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            // API 33+ accepts an export flag. Not exporting limits delivery to broadcasts the
            // system sends to this app.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(volumeWatch, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(volumeWatch, f);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause matches the registration order in onResume.
        try { unregisterReceiver(volumeWatch); } catch (Exception ignored) {}
        super.onPause();
    }

    // All'uscita dall'app si aggiorna il telecomando del PC, se attivo.
    @Override
    protected void onStop() {
        super.onStop();
        // Submitting to a shut-down pool would throw RejectedExecutionException. The application
        // context is used because the task may outlive the activity.
        if (PcRemote.enabled(this) && !exec.isShutdown())
            exec.execute(() -> PcRemote.refresh(getApplicationContext()));
    }

    /**
     * On every volume change, reapplies the night limit first and then records the resulting
     * level.
     */
    final BroadcastReceiver volumeWatch = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            Extras.clampNight(c);
            Extras.rememberVolume(c, phone.am);
        }
    };

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts running tasks, for example the A2DP wait loop in handleShortcut.
        phone.stopScan();
        exec.shutdownNow();
        super.onDestroy();
    }

    // ---- ponte verso l'interfaccia (tutte le chiamate arrivano da thread del WebView) ----

    /** Ponte ridotto per la dashboard della casa: ritorno al telefono, connessione
     *  A2DP, revoca/reset, aspetto, vibrazione e lingua. La dashboard e' una pagina
     *  remota: qui niente altro. */
    class DashBridge {
        @JavascriptInterface public void openPhone() { runOnUiThread(() -> showPhone(null)); }
        /** Profilo A2DP del telefono, dalla pagina ospitata: con validazione del MAC. */
        @JavascriptInterface public boolean phoneConnect(String address, boolean connect) {
            // Only six colon-separated hex pairs are accepted, such as "AA:BB:CC:DD:EE:FF". Null
            // or any other shape returns false without touching Bluetooth.
            if (address == null || !address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) return false;
            boolean ok = phone.setConnected(address, connect);
            // The quick-settings tile is refreshed after every attempt, whether it succeeded or
            // not.
            BtReceiver.updateTile(MainActivity.this);
            return ok;
        }
        @JavascriptInterface public void revoked() { MainActivity.this.revoked(); }
        /** Dashboard richiusa: dimentica il PC e torna al telefono. */
        @JavascriptInterface public void reset() {
            // The same steps as revoked(), but the phone page opens without the #revoked anchor.
            store.forgetPc();
            PcRemote.hide(MainActivity.this);
            activeHost = null;
            CookieManager.getInstance().removeAllCookies(null);
            runOnUiThread(() -> showPhone(null));
        }
        /**
         * The page sends a dark flag, and setLookColors expects light, so the value is inverted.
         */
        @JavascriptInterface public void setLook(String bg, boolean dark) { setLookColors(bg, !dark); }
        @JavascriptInterface public void haptic(String k) { MainActivity.this.haptic(k); }
        @JavascriptInterface public String lang() { return MainActivity.this.lang(); }
    }

    /**
     * Full bridge for the bundled pages. Its methods run on the WebView's JavaScript thread, so
     * they post view changes to the UI thread and send network or long work to exec.
     */
    class Bridge {
        // discovery ---------------------------------------------------------

        @JavascriptInterface
        public void discover() {
            // findServers can block for many seconds. The page receives a JSON array of hello
            // replies, which may be empty.
            exec.execute(() -> callJs("onDiscover", findServers().toString()));
        }

        @JavascriptInterface
        public void probe(String hostPort) {
            exec.execute(() -> {
                // splitHostPort always returns digits in hp[1], so parseInt succeeds. Unreachable
                // or foreign servers give an empty array.
                String[] hp = splitHostPort(hostPort);
                JSONArray out = new JSONArray();
                JSONObject hi = hello(hp[0], Integer.parseInt(hp[1]), 3500);
                if (hi != null) out.put(hi);
                callJs("onDiscover", out.toString());
            });
        }

        // association -------------------------------------------------------

        @JavascriptInterface
        public void pair(String host, int port, String pin) {
            // POSTs the PIN and a device label to /api/pair. 200 with ok=true saves the pairing
            // and opens the dashboard. 403 with an empty body means pairing is off on the PC.
            // Other failures show the server's "error" text or a generic one. Any exception,
            // including a missing token, reports the PC as unreachable.
            exec.execute(() -> {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/api/pair").openConnection();
                    c.setConnectTimeout(3500); c.setReadTimeout(5000); c.setRequestMethod("POST");
                    c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
                    JSONObject body = new JSONObject();
                    body.put("pin", pin);
                    body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                    try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                    int code = c.getResponseCode();
                    // Responses with status 400 or above carry their body on the error stream.
                    // readAll handles a null stream as "".
                    String text = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
                    JSONObject r = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    if (code == 200 && r.optBoolean("ok")) {
                        String tsHost = r.optString("ts_host", "");
                        // optString returns the text "null" for a JSON null, so that case is
                        // normalised to "no tsHost".
                        if ("null".equals(tsHost)) tsHost = "";
                        store.savePairing(host, port, r.getString("token"), r.optString("name", host), tsHost);
                        // Storage happens on the worker thread, and only the page switch is posted
                        // to the UI.
                        runOnUiThread(() -> loadDashboard(host));
                    } else if (code == 403 && text.isEmpty()) {
                        callJs("onPairError", JSONObject.quote(getString(R.string.pair_enable_on_pc)));
                    } else {
                        callJs("onPairError", JSONObject.quote(r.optString("error", getString(R.string.pair_failed))));
                    }
                } catch (Exception e) {
                    callJs("onPairError", JSONObject.quote(getString(R.string.pc_unreachable)));
                } finally { if (c != null) c.disconnect(); }
            });
        }

        @JavascriptInterface
        public boolean hasSaved() { return store.paired(); }

        @JavascriptInterface
        public String savedName() { return store.pcName(); }

        @JavascriptInterface
        public void openPC() {
            // Unpaired users are sent to setup without any network call.
            if (!store.paired()) { runOnUiThread(MainActivity.this::showSetup); return; }
            exec.execute(() -> {
                String h = reachablePc();
                // reachablePc may have revoked the pairing, so paired is checked again before
                // rediscovery.
                if (h == null && store.paired()) h = rediscoverPc();   // cambio rete / IP nuovo
                if (h != null) {
                    final String fh = h;
                    runOnUiThread(() -> loadDashboard(fh));
                } else if (store.paired()) {
                    callJs("onPcUnavailable", "null");   // associazione conservata: si riprova
                }
            });
        }

        @JavascriptInterface
        public void openPhone() { runOnUiThread(() -> showPhone(null)); }

        @JavascriptInterface
        public void openSetup() { runOnUiThread(MainActivity.this::showSetup); }

        @JavascriptInterface
        public void pcStatus() { exec.execute(MainActivity.this::refreshPcStatus); }

        @JavascriptInterface
        public void revoked() { MainActivity.this.revoked(); }

        @JavascriptInterface
        public void reset() {
            store.forgetPc();
            PcRemote.hide(MainActivity.this);
            activeHost = null;
            CookieManager.getInstance().removeAllCookies(null);
            runOnUiThread(() -> showPhone(null));
        }

        // comandi al PC ----------------------------------------------------

        @JavascriptInterface
        public void pcCommand(String json, String callback) {
            // The reply, or a hand-built {"ok":false,"error":...} object, is passed to the page
            // function named by callback.
            exec.execute(() -> {
                String out;
                try {
                    JSONObject resp = pcAction(new JSONObject(json));
                    out = resp.toString();
                } catch (Exception e) {
                    out = "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
                }
                callJs(callback, out);
            });
        }

        // preferenze, stats, notifiche, lingua -----------------------------

        @JavascriptInterface
        public void haptic(String kind) { MainActivity.this.haptic(kind); }

        @JavascriptInterface
        public String lang() { return MainActivity.this.lang(); }

        /** Imposta la lingua dell'app (Android 13+); vuota = lingua di sistema. */
        @JavascriptInterface
        public void setLanguage(String tag) {
            // The pattern accepts the empty string as well as it, en, es and de. An empty tag
            // gives an empty LocaleList, which returns the app to the system language.
            if (Build.VERSION.SDK_INT >= 33 && tag != null && tag.matches("|it|en|es|de")) {
                runOnUiThread(() -> {
                    LocaleManager lm = getSystemService(LocaleManager.class);
                    if (lm != null) lm.setApplicationLocales(LocaleList.forLanguageTags(tag));
                });
            }
        }

        /** Lingua scelta per questa app nelle impostazioni di Android 13+;
         *  vuota se non impostata o su versioni precedenti. */
        @JavascriptInterface
        public String appLanguage() {
            if (Build.VERSION.SDK_INT < 33) return "";
            LocaleManager lm = getSystemService(LocaleManager.class);
            // An empty application locale list means no per-app choice, so "" is returned.
            if (lm == null || lm.getApplicationLocales().isEmpty()) return "";
            return lm.getApplicationLocales().get(0).getLanguage();
        }

        /** La pagina locale chiede di intercettare (o rilasciare) il tasto indietro;
         *  ignorato sulla dashboard. */
        @JavascriptInterface
        public void setBackState(boolean attivo) {
            // Ignored before API 33 and on the dashboard, where loadDashboard keeps back claimed.
            if (back != null && !onDashboard) back.set(attivo);
        }

        /** Consegna una sola volta l'azione di scorciatoia in attesa. */
        @JavascriptInterface
        public String takeShortcut() {
            // Read-then-clear, so a second call returns null until another shortcut arrives.
            String p = pendingShortcut;
            pendingShortcut = null;
            return p;
        }

        @JavascriptInterface
        public void reviewAnswer(String a) {
            if ("later".equals(a)) {
                // 30 days is 2 592 000 000 ms, which exceeds Integer.MAX_VALUE. The 30L makes the
                // product long and avoids int overflow.
                store.p.edit().putLong("review_snooze", System.currentTimeMillis() + 30L * 24 * 3600 * 1000).apply();
            } else {
                // Any answer other than "later" stops future prompts. Only "rate" also opens the
                // store page.
                store.p.edit().putBoolean("review_never", true).apply();
                if ("rate".equals(a)) {
                    openStorePage();
                }
            }
        }

        @JavascriptInterface
        public boolean isPlay() { return false; }

        @JavascriptInterface
        public void openStore() { openStorePage(); }

        @JavascriptInterface
        public boolean reviewDue() { return false; }

        @JavascriptInterface
        public String weekly() { return Stats.weekly(MainActivity.this).toString(); }

        @JavascriptInterface
        public String batteryHealth(String mac) { return Extras.batteryHealth(MainActivity.this, mac).toString(); }

        /** Aggiunge minuti (1-120) al timer in corso. */
        @JavascriptInterface
        public void timerAdd(int minutes) {
            // Values outside 1–120, including zero and negatives, are ignored.
            if (minutes > 0 && minutes <= 120) SleepTimer.add(MainActivity.this, minutes);
        }

        /** Lo stato del telefono per la pagina; riallinea anche limite notturno e volume ricordato. */
        @JavascriptInterface
        public String phoneState() {
            // Clamping and recording run before the state is read, so the returned volume already
            // respects the night limit.
            Extras.clampNight(MainActivity.this);
            Extras.rememberVolume(MainActivity.this, phone.am);
            JSONObject s = phone.state();
            try {
                s.put("scan_perm", phone.hasScanPermission());
                s.put("notify_perm", Notifier.allowed(MainActivity.this));
                s.put("notify", store.notifyEnabled());
                s.put("restricted", restrictedSettings());
                s.put("sdk", Build.VERSION.SDK_INT);
                s.put("online_covers", store.onlineCovers());
                Object t = store.timer();
                // org.json drops a key when put with null, so JSONObject.NULL keeps "timer"
                // present as null.
                s.put("timer", t == null ? JSONObject.NULL : t);
                // Sent so the page can compare timer times against the phone's clock.
                s.put("now", System.currentTimeMillis());
            } catch (Exception ignored) {}
            return s.toString();
        }

        /** Copertina corrente in base64. */
        @JavascriptInterface
        public String phoneArt() { return phone.artData; }

        @JavascriptInterface
        public void phoneVolume(int pct) {
            // Il limite notturno vale anche qui.
            phone.setVolume(Extras.nightCap(MainActivity.this, pct));
            // The level is recorded after capping, so the stored value is the one actually
            // applied.
            Extras.rememberVolume(MainActivity.this, phone.am);
        }

        /** Cronologia (vedi Extras). */
        @JavascriptInterface
        public String historyGet() { return Extras.history(MainActivity.this).toString(); }

        /**
         * Removes only the "history" key from the data preferences.
         */
        @JavascriptInterface
        public void historyClear() { store.data.edit().remove("history").apply(); }

        /** Cerca il brano in Spotify; senza l'app, nel browser. */
        @JavascriptInterface
        public void openSearch(String query) {
            // Tries the Spotify app's search URI first. Without a handler, it opens the web
            // search. Uri.encode escapes spaces and reserved characters in the query.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("spotify:search:" + Uri.encode(query))));
                } catch (Exception e) {
                    try {   // senza Spotify: ricerca nel browser
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://open.spotify.com/search/" + Uri.encode(query))));
                    } catch (Exception ignored) {}
                }
            });
        }

        /** Testi del brano, se l'opzione e' attiva; il risultato arriva a onLyrics. */
        @JavascriptInterface
        public void lyrics(String title, String artist, String album, double dur) {
            // With the "lyrics" flag off, nothing is sent back.
            if (!Extras.flag(MainActivity.this, "lyrics")) return;
            exec.execute(() -> {
                final JSONObject r = Extras.lyrics(artist, title, album, dur);
                // The "key" has the form artist|title, for example "Artist|Song", so the page can
                // discard late replies for a previous track.
                try { r.put("key", artist + "|" + title); } catch (Exception ignored) {}
                callJs("onLyrics", r.toString());   // con la chiave la pagina riconosce il brano
            });
        }

        // opzioni extra e modalita' notte
        @JavascriptInterface
        public String extrasGet() {
            // If building the object fails, an empty object is returned.
            try {
                JSONObject o = new JSONObject();
                for (String k : Extras.FLAGS) o.put(k, Extras.flag(MainActivity.this, k));
                o.put("night", Extras.night(MainActivity.this));
                o.put("night_active", Extras.nightActive(MainActivity.this));
                return o.toString();
            } catch (Exception ignored) { return "{}"; }
        }
        @JavascriptInterface
        public void extrasSet(String key, boolean on) {
            // Keys outside Extras.FLAGS are ignored, so the page cannot create arbitrary
            // preference flags.
            if (!java.util.Arrays.asList(Extras.FLAGS).contains(key)) return;   // niente chiavi inventate
            Extras.setFlag(MainActivity.this, key, on);
            // Both side effects run after the flag is saved, so PcRemote.refresh and
            // Stats.schedule read the new value.
            if (key.equals("pc_notif")) exec.execute(() -> PcRemote.refresh(getApplicationContext()));
            if (key.equals("weekly")) {
                Stats.schedule(MainActivity.this);   // (ri)programma il riepilogo
                // The notification permission is requested only when turning the summary on, on
                // API 33+, and only if notifications are not already allowed.
                if (on && !Notifier.allowed(MainActivity.this) && Build.VERSION.SDK_INT >= 33)
                    runOnUiThread(() -> requestPermissions(
                            new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3));
            }
        }
        @JavascriptInterface
        public void nightSet(boolean on, String s, String e, int cap) {
            Extras.setNight(MainActivity.this, on, s, e, cap);
        }

        // Backup manuale su un file scelto dall'utente.
        @JavascriptInterface
        public void backupExport(String lookJson) {
            // Stored before the picker opens, because onActivityResult writes this text when the
            // user confirms.
            pendingExport = Extras.exportBackup(MainActivity.this, lookJson).toString();
            // The date is formatted with Locale.ROOT, so the name always uses ASCII digits, in the
            // form casse-telefono-backup-yyyy-MM-dd.json.
            final String nome = "casse-telefono-backup-"
                    + new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
                            .format(new java.util.Date()) + ".json";
            runOnUiThread(() -> {
                try {
                    // If no app can create documents, the page gets the no_app_save message.
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                            .putExtra(Intent.EXTRA_TITLE, nome), REQ_EXPORT);
                } catch (Exception e) { callJs("onBackupError", JSONObject.quote(getString(R.string.no_app_save))); }
            });
        }

        @JavascriptInterface
        public void backupImport() {
            runOnUiThread(() -> {
                try {
                    // Accepts any MIME type. The content is validated only when it is parsed as
                    // JSON.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT);
                } catch (Exception e) { callJs("onBackupError", JSONObject.quote(getString(R.string.no_app_open))); }
            });
        }

        @JavascriptInterface
        public void phoneMute() { phone.toggleMute(); }

        @JavascriptInterface
        public void phoneMedia(String cmd, double value) { phone.mediaCommand(cmd, value); }

        @JavascriptInterface
        public boolean phoneConnect(String address, boolean connect) {
            // Refreshes the tile after each attempt, as the dashboard variant does.
            boolean ok = phone.setConnected(address, connect);
            BtReceiver.updateTile(MainActivity.this);
            return ok;
        }

        /** Nome personalizzato nella lista, al posto di quello di fabbrica. */
        @JavascriptInterface
        public void phoneRename(String address, String name) {
            // The tile is refreshed so that it shows the new name.
            store.setNickname(address, name);
            BtReceiver.updateTile(MainActivity.this);
        }

        /** Cassa preferita (usata dalla scorciatoia di connessione, dalla tessera e dal widget). */
        @JavascriptInterface
        public void phoneFavorite(String address) {
            // The favourite is also read by the connect shortcut, so both the tile and the widget
            // are refreshed.
            store.setFavorite(address);
            BtReceiver.updateTile(MainActivity.this);
            SpeakerWidget.updateAll(MainActivity.this);
        }

        @JavascriptInterface
        public boolean phoneUnpair(String address) {
            return phone.unpair(address);
        }

        @JavascriptInterface
        public boolean phoneScan() {
            // PhoneAudio invokes the callback as results change, and each call pushes a fresh
            // running/found snapshot to onScan.
            return phone.startScan(() -> callJs("onScan", scanJson()));
        }

        @JavascriptInterface
        public void phoneScanStop() { phone.stopScan(); }

        /**
         * Returns "null" if the snapshot cannot be built.
         */
        String scanJson() {
            try {
                JSONObject s = new JSONObject();
                s.put("running", phone.scanning());
                s.put("found", phone.scanResults());
                return s.toString();
            } catch (Exception e) { return "null"; }
        }

        @JavascriptInterface
        public boolean phonePair(String address) {
            return phone.pair(address);
        }

        // timer e sveglia sul telefono ----

        @JavascriptInterface
        public void timerStart(double minutes, boolean fade, String stopRadio) {
            SleepTimer.start(MainActivity.this, minutes, fade, stopRadio);
        }

        @JavascriptInterface
        public void timerCancel() { SleepTimer.cancel(MainActivity.this); }

        @JavascriptInterface
        public String alarmGet() {
            // With no saved alarm the object starts empty, and "exact" is always added.
            JSONObject s = MusicAlarm.get(MainActivity.this);
            try {
                if (s == null) s = new JSONObject();
                s.put("exact", MusicAlarm.exact(MainActivity.this));
            } catch (Exception ignored) {}
            return s.toString();
        }

        @JavascriptInterface
        public double alarmSet(int hh, int mm, boolean daily, int volume) {
            // Returns whatever MusicAlarm.set computes, passed straight to the page.
            return MusicAlarm.set(MainActivity.this, hh, mm, daily, volume);
        }

        @JavascriptInterface
        public void alarmCancel() { MusicAlarm.cancel(MainActivity.this); }

        @JavascriptInterface
        public boolean canExactAlarm() { return MusicAlarm.exact(MainActivity.this); }

        @JavascriptInterface
        public void openExactAlarm() {
            // The first intent asks for exact-alarm access. If the screen does not exist, the app
            // details page opens instead.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    try { startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
                }
            });
        }

        // welcome -----------------------------------------------------------

        @JavascriptInterface
        public boolean onboarded() { return store.onboarded(); }

        @JavascriptInterface
        public void setOnboarded() { store.setOnboarded(); }

        /** Cancellazione totale: nasconde il telecomando del PC e cancella tutti i dati dell'app. */
        @JavascriptInterface
        public void wipeAll() {
            // The remote is hidden first, because clearApplicationUserData kills the app's process
            // once it starts.
            runOnUiThread(() -> {
                PcRemote.hide(MainActivity.this);
                android.app.ActivityManager am =
                        (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) am.clearApplicationUserData();
            });
        }

        // aggiornamento in-app ----------------------------------------------

        @JavascriptInterface
        public String appVersion() { return AppUpdater.versionName(MainActivity.this); }

        @JavascriptInterface
        public void updateInstall() {
            // Without install permission, the unknown-sources screen opens (or general Settings as
            // a fallback), the page is told why, and nothing is downloaded.
            if (!AppUpdater.canInstall(MainActivity.this)) {
                runOnUiThread(() -> {
                    try {
                        startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception e) {
                        openSettings(android.provider.Settings.ACTION_SETTINGS);
                    }
                });
                callJs("onUpdateStatus", JSONObject.quote(getString(R.string.update_allow)));
                return;
            }
            exec.execute(() -> {
                // Reuses the last verified host; otherwise verifies again, which may revoke the
                // pairing.
                String host = activeHost != null ? activeHost : reachablePc();
                try {
                    if (host == null) throw new Exception(getString(R.string.pc_unreachable));
                    callJs("onUpdateStatus", JSONObject.quote(getString(R.string.update_downloading)));
                    // Runs on the executor. Any exception, including an unreachable host, reaches
                    // the page as update_failed with its message.
                    AppUpdater.install(MainActivity.this, host, store.port(), store.token());
                } catch (Exception e) {
                    callJs("onUpdateStatus", JSONObject.quote(
                            getString(R.string.update_failed, String.valueOf(e.getMessage()))));
                }
            });
        }

        // impostazioni ------------------------------------------------------

        @JavascriptInterface
        public void setLook(String bg, boolean dark) { setLookColors(bg, !dark); }

        @JavascriptInterface
        public void setOnlineCovers(boolean on) { store.setOnlineCovers(on); }

        @JavascriptInterface
        public void setNotify(boolean on) {
            // The preference is saved first; the permission prompt is only requested when
            // notifications are being turned on.
            store.setNotify(on);
            if (on && !Notifier.allowed(MainActivity.this) && Build.VERSION.SDK_INT >= 33)
                runOnUiThread(() -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3));
        }

        @JavascriptInterface
        public void requestBluetooth() {
            // API 31+ needs the separate connect and scan permissions. Older versions need fine
            // location for scanning. All are requested together under code 1.
            runOnUiThread(() -> {
                List<String> need = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= 31) {
                    need.add(android.Manifest.permission.BLUETOOTH_CONNECT);
                    need.add(android.Manifest.permission.BLUETOOTH_SCAN);
                } else need.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (Build.VERSION.SDK_INT >= 33 && !Notifier.allowed(MainActivity.this))
                    need.add(android.Manifest.permission.POST_NOTIFICATIONS);
                requestPermissions(need.toArray(new String[0]), 1);
            });
        }

        @JavascriptInterface
        public void enableBluetooth() {
            runOnUiThread(() -> {
                try {
                    // If no app handles the enable request, Bluetooth settings open instead.
                    startActivity(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
                } catch (Exception e) { openSettings(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS); }
            });
        }

        @JavascriptInterface
        public void openBluetoothSettings() {
            runOnUiThread(() -> openSettings(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        }

        /** Impostazioni dell'accesso alle notifiche per MediaListener (lettura della riproduzione). */
        @JavascriptInterface
        public void openMediaAccess() {
            runOnUiThread(() -> {
                // API 30+ tries the per-listener detail screen for MediaListener. Any failure, or
                // an older version, falls back to the general listener list.
                if (Build.VERSION.SDK_INT >= 30) {   // schermata di dettaglio solo da API 30
                    try {
                        Intent i = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
                        i.putExtra(android.provider.Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                                new android.content.ComponentName(MainActivity.this, MediaListener.class).flattenToString());
                        startActivity(i);
                        return;
                    } catch (Exception ignored) {}
                }
                openSettings(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            });
        }

        @JavascriptInterface
        public void openAppInfo() {
            // Falls back to general Settings if the app details screen cannot open.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) { openSettings(android.provider.Settings.ACTION_SETTINGS); }
            });
        }
    }

    void haptic(String kind) {
        // Nothing vibrates unless the "haptics" extra is on.
        if (!Extras.flag(this, "haptics")) return;   // solo se attivato
        if (kind == null) kind = "";
        // Null or unknown kinds map to VIRTUAL_KEY. CONFIRM and REJECT exist only from API 30, so
        // "confirm" on API 29 gives VIRTUAL_KEY and "reject" gives LONG_PRESS.
        final int code = switch (kind) {
            case "confirm" -> Build.VERSION.SDK_INT >= 30
                    ? android.view.HapticFeedbackConstants.CONFIRM : android.view.HapticFeedbackConstants.VIRTUAL_KEY;
            case "reject" -> Build.VERSION.SDK_INT >= 30
                    ? android.view.HapticFeedbackConstants.REJECT : android.view.HapticFeedbackConstants.LONG_PRESS;
            case "tick" -> android.view.HapticFeedbackConstants.CLOCK_TICK;
            default -> android.view.HapticFeedbackConstants.VIRTUAL_KEY;
        };
        // Posted because bridge calls arrive off the UI thread.
        runOnUiThread(() -> web.performHapticFeedback(code));
    }

    String lang() {
        // Uses the first configured locale; "en" is returned if reading it fails.
        try { return getResources().getConfiguration().getLocales().get(0).getLanguage(); }
        catch (Exception e) { return "en"; }
    }

    /**
     * light=true sets both light-bar flags in the mask, giving dark icons. light=false clears
     * them. A colour that Color.parseColor cannot read throws, and the catch leaves every colour
     * unchanged.
     */
    void setLookColors(String bg, boolean light) {
        runOnUiThread(() -> {
            try {
                int col = Color.parseColor(bg);
                root.setBackgroundColor(col); web.setBackgroundColor(col);
                getWindow().setStatusBarColor(col);
                getWindow().setNavigationBarColor(col);
                if (Build.VERSION.SDK_INT >= 30 && getWindow().getInsetsController() != null) {
                    int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                    getWindow().getInsetsController().setSystemBarsAppearance(light ? mask : 0, mask);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * A missing handler is ignored.
     */
    void openUrl(String url) {
        runOnUiThread(() -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) {}
        });
    }

    /** Apre la pagina dell'app nello store; senza store, nel browser. */
    void openStorePage() {
        runOnUiThread(() -> {
            try {
                // Tries the market: scheme first. Without an app for it, the store's web page
                // opens through openUrl.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
            } catch (Exception e) {
                openUrl("https://play.google.com/store/apps/details?id=" + getPackageName());
            }
        });
    }

    /** "yes" se l'app risulta installata da file (soggetta alle impostazioni con
     *  restrizioni di Android 13+), "no" se da store o sotto API 33, altrimenti "unknown". */
    private String restrictedCache = null;

    /**
     * Below API 33 the answer is "no". Otherwise the install source is read once and cached: store
     * → "no", downloaded or local file → "yes", and any other source or an error → "unknown".
     */
    String restrictedSettings() {   // "yes" | "unknown" | "no"
        if (Build.VERSION.SDK_INT < 33) return "no";   // restrizioni da Android 13 in su
        if (restrictedCache != null) return restrictedCache;
        String out = "unknown";
        try {
            int src = getPackageManager().getInstallSourceInfo(getPackageName()).getPackageSource();
            if (src == PackageInstaller.PACKAGE_SOURCE_STORE) out = "no";
            else if (src == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE
                    || src == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE) out = "yes";
        } catch (Exception ignored) {}
        return (restrictedCache = out);
    }

    /** Apre una schermata di sistema; se non esiste, le Impostazioni generali. */
    void openSettings(String action) {
        // If the requested screen does not exist, general Settings opens instead.
        try {
            startActivity(new Intent(action));
        } catch (Exception e) {
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
    }

    // ---- discovery ----

    static JSONObject hello(String host, int port, int timeoutMs) {
        // GETs /api/hello and returns null on a non-200 status, any exception, or a reply without
        // the expected app id. Otherwise the reply gains "host" and, if absent, the probed port.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/api/hello").openConnection();
            c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs);
            if (c.getResponseCode() != 200) return null;
            JSONObject r = new JSONObject(readAll(c.getInputStream()));
            if (!APP_ID.equals(r.optString("app"))) return null;
            r.put("host", host);
            if (!r.has("port")) r.put("port", port);
            return r;
        } catch (Exception e) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /**
     * Returns the HTTP status, or -1 for an empty host or any exception. Hosts containing
     * ".ts.net" or starting with "100." get a 3500 ms connect timeout; others get 1500 ms. The
     * read timeout is 2500 ms for every host.
     */
    static int check(String host, int port, String token) {
        if (host == null || host.isEmpty()) return -1;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://" + host + ":" + port + "/api/check").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + token);
            int tmo = host.contains(".ts.net") || host.startsWith("100.") ? 3500 : 1500;
            c.setConnectTimeout(tmo); c.setReadTimeout(2500);
            return c.getResponseCode();
        } catch (Exception e) { return -1; }
        finally { if (c != null) c.disconnect(); }
    }

    // ---- chiamate al PC (dal thread chiamante, mai dalla UI diretta) ----

    JSONObject pcAction(JSONObject action) throws Exception {
        // Blocking; callers run it on the executor. The request uses activeHost when known,
        // otherwise a fresh reachablePc. No host throws the pc_unreachable message.
        String host = activeHost != null ? activeHost : reachablePc();
        if (host == null) throw new Exception(getString(R.string.pc_unreachable));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + store.port() + "/api/action").openConnection();
        try {
            c.setConnectTimeout(3000); c.setReadTimeout(15000); c.setRequestMethod("POST");
            c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + store.token());
            try (OutputStream os = c.getOutputStream()) { os.write(action.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // Only 401 revokes here. Other errors return the parsed error body, and a body that is
            // not JSON throws.
            if (code == 401) { revoked(); throw new Exception(getString(R.string.pc_revoked)); }
            return new JSONObject(readAll(code >= 400 ? c.getErrorStream() : c.getInputStream()));
        } finally { c.disconnect(); }
    }

    // ---- helper statici ----

    static String readAll(java.io.InputStream is) throws Exception {
        // A null stream yields "". The stream is closed after reading, and the bytes are decoded
        // as UTF-8.
        if (is == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096]; int n;
        while ((n = is.read(b)) > 0) bos.write(b, 0, n);
        is.close();
        return bos.toString("UTF-8");
    }

    /**
     * Splits at the last colon: "host:8000" gives ["host","8000"], "host" or "host:abc" gives the
     * whole string with the default port, and ":8000" (colon at index 0) is kept whole. Reparsing
     * turns "host:08000" into "8000".
     */
    static String[] splitHostPort(String v) {
        v = v.trim();
        int colon = v.lastIndexOf(':');
        if (colon > 0) {
            try { return new String[]{v.substring(0, colon), String.valueOf(Integer.parseInt(v.substring(colon + 1)))}; }
            catch (NumberFormatException ignored) {}
        }
        return new String[]{v, String.valueOf(DEFAULT_PORT)};
    }

    /**
     * Collects IPv4 site-local addresses (10/8, 172.16/12, 192.168/16) from interfaces that are up
     * and not loopback. An enumeration error returns whatever was gathered so far.
     */
    static List<InterfaceAddress> localIPv4() {
        List<InterfaceAddress> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getAddress() instanceof Inet4Address && ia.getAddress().isSiteLocalAddress()) out.add(ia);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Sends the probe to the global broadcast address, or to the "casse.discovery" system property
     * if set, plus each interface's broadcast. Replies are keyed by sender IP, so duplicates
     * collapse.
     */
    static void udpDiscover(java.util.Map<String, JSONObject> found) {
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setBroadcast(true);
            sock.setSoTimeout(250);
            byte[] msg = "CASSE_DISCOVER".getBytes(StandardCharsets.US_ASCII);
            List<InetAddress> targets = new ArrayList<>();
            targets.add(InetAddress.getByName(System.getProperty("casse.discovery", "255.255.255.255")));
            for (InterfaceAddress ia : localIPv4()) if (ia.getBroadcast() != null) targets.add(ia.getBroadcast());
            // At most two rounds. Each round sends to every target and then listens for 800 ms.
            // The second round runs only if the first got no valid reply.
            for (int round = 0; round < 2; round++) {
                for (InetAddress t : targets) {
                    try { sock.send(new DatagramPacket(msg, msg.length, t, DISCOVERY_PORT)); } catch (Exception ignored) {}
                }
                // The 250 ms socket timeout keeps receive from blocking past this deadline by more
                // than one timeout.
                long deadline = System.currentTimeMillis() + 800;
                // Replies longer than 1024 bytes are cut short, fail JSON parsing, and are
                // skipped.
                byte[] buf = new byte[1024];
                while (System.currentTimeMillis() < deadline) {
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    try {
                        sock.receive(dp);
                    } catch (SocketTimeoutException timeout) {
                        continue;   // nessuna risposta: si riprova fino alla scadenza
                    }
                    try {
                        JSONObject info = new JSONObject(new String(dp.getData(), 0, dp.getLength(), StandardCharsets.UTF_8));
                        // Replies without the expected app id are ignored.
                        if (!APP_ID.equals(info.optString("app"))) continue;
                        String host = dp.getAddress().getHostAddress();
                        info.put("host", host);
                        found.put(host, info);
                    } catch (Exception ignored) {}
                }
                if (!found.isEmpty()) break;
            }
        } catch (Exception ignored) {}
    }

    static void subnetScan(java.util.Map<String, JSONObject> found) {
        ExecutorService pool = Executors.newFixedThreadPool(48);
        for (InterfaceAddress ia : localIPv4()) {
            byte[] ip = ia.getAddress().getAddress();
            String prefix = (ip[0] & 0xff) + "." + (ip[1] & 0xff) + "." + (ip[2] & 0xff) + ".";
            int self = ip[3] & 0xff;
            for (int i = 1; i < 255; i++) {
                if (i == self) continue;
                String host = prefix + i;
                pool.execute(() -> {
                    JSONObject info = hello(host, DEFAULT_PORT, 600);
                    // Locks on found, the same lock findServers holds while iterating.
                    if (info != null) synchronized (found) { found.put(host, info); }
                });
            }
        }
        pool.shutdown();
        // Waits at most 15 s; shutdownNow then interrupts any probe still running.
        try { pool.awaitTermination(15, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        pool.shutdownNow();
    }

    /**
     * The subnet scan runs only if UDP found nothing. LinkedHashMap keeps hosts in order of first
     * reply.
     */
    static JSONArray findServers() {
        java.util.Map<String, JSONObject> found = Collections.synchronizedMap(new LinkedHashMap<>());
        udpDiscover(found);
        if (found.isEmpty()) subnetScan(found);
        JSONArray out = new JSONArray();
        // Iterating a synchronizedMap's view needs the map's own lock held by hand.
        synchronized (found) { for (JSONObject v : found.values()) out.put(v); }
        return out;
    }
}
