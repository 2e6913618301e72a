/*
 * Stand-in for the home PC's server (app id "controller-casse"), which is another program that
 * can't be had here. It answers discovery on UDP 8766 and the HTTP calls that the phone makes:
 * /api/hello, /api/pair, /api/check, /api/action (now, media, volume_default_step, names_sync),
 * /api/apk_info, /app.apk and the dashboard page at /?t=<token>. Its player is a list of tracks
 * given at start. Run it on its own as the README says, or start it in-process (tests).
 */
package it.calvifen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class PcServer {

    static final String APP_ID = "controller-casse";
    static final int DISCOVERY_PORT = 8766;

    final String name;
    final String pin;
    final String[] tracks;      // "Titolo|Artista"
    final Set<String> tokens = ConcurrentHashMap.newKeySet();
    final JSONObject names = new JSONObject();
    volatile boolean pairing = true;
    Path apk;
    long apkCode;
    String apkName;
    int track = 0, volume = 40;
    boolean playing = false;
    private HttpServer http;
    private DatagramSocket udp;

    public PcServer(String name, String pin, String... tracks) {
        this.name = name;
        this.pin = pin;
        this.tracks = tracks;
    }

    /** The APK offered to the phone's updater. */
    public PcServer offerApk(Path file, long versionCode, String versionName) {
        apk = file;
        apkCode = versionCode;
        apkName = versionName;
        return this;
    }

    public void setPairing(boolean open) { pairing = open; }

    /** Revokes every token issued so far. */
    public void revokeAll() { tokens.clear(); }

    public synchronized boolean playing() { return playing; }

    public PcServer start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(DISCOVERY_PORT));
        Thread t = new Thread(this::answerDiscovery, "pc-discovery");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    JSONObject hello() throws Exception {
        return new JSONObject().put("app", APP_ID).put("name", name).put("port", port());
    }

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!"CASSE_DISCOVER".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII)))
                    continue;
                byte[] out = hello().toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (Exception ignored) {}
        }
    }

    private boolean authorized(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") && tokens.contains(h.substring(7));
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/api/hello": send(x, 200, hello()); break;
                case "/api/pair": pair(x, new JSONObject(body)); break;
                case "/api/check": send(x, authorized(x) ? 200 : 401, new JSONObject().put("ok", authorized(x))); break;
                case "/api/action":
                    if (!authorized(x)) send(x, 401, new JSONObject().put("ok", false).put("error", "token non valido"));
                    else send(x, 200, action(new JSONObject(body)));
                    break;
                case "/api/apk_info":
                    if (!authorized(x)) send(x, 401, new JSONObject().put("ok", false));
                    else if (apk == null) send(x, 404, new JSONObject().put("ok", false));
                    else send(x, 200, new JSONObject().put("version_code", apkCode).put("version_name", apkName));
                    break;
                case "/app.apk":
                    if (!authorized(x) || apk == null) send(x, authorized(x) ? 404 : 401, "application/json", new byte[0]);
                    else send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                    break;
                case "/": dashboard(x); break;
                default: send(x, 404, new JSONObject().put("ok", false));
            }
        } catch (Exception e) {
            try { send(x, 400, new JSONObject().put("ok", false).put("error", String.valueOf(e.getMessage()))); }
            catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    private void pair(HttpExchange x, JSONObject req) throws Exception {
        if (!pairing) { send(x, 403, "application/json", new byte[0]); return; }
        if (!pin.equals(req.optString("pin"))) {
            send(x, 403, new JSONObject().put("ok", false).put("error", "PIN errato"));
            return;
        }
        byte[] raw = new byte[24];
        new SecureRandom().nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        tokens.add(token);
        System.out.println("abbinato: " + req.optString("device"));
        send(x, 200, new JSONObject().put("ok", true).put("token", token).put("name", name).put("ts_host", ""));
    }

    synchronized JSONObject action(JSONObject req) throws Exception {
        switch (req.optString("action")) {
            case "now": {
                boolean active = tracks.length > 0;
                String[] t = active ? tracks[track].split("\\|", 2) : new String[]{""};
                JSONObject d = new JSONObject().put("active", active).put("playing", active && playing)
                        .put("title", t[0]).put("artist", t.length > 1 ? t[1] : "")
                        .put("output", "Casse del PC").put("volume", volume).put("host", name);
                return new JSONObject().put("ok", true).put("data", d);
            }
            case "media": {
                String cmd = req.optString("cmd");
                int n = Math.max(1, tracks.length);
                if (cmd.equals("toggle")) playing = !playing;
                else if (cmd.equals("next")) track = (track + 1) % n;
                else if (cmd.equals("prev")) track = (track + n - 1) % n;
                else return new JSONObject().put("ok", false).put("error", "comando sconosciuto: " + cmd);
                return new JSONObject().put("ok", true);
            }
            case "volume_default_step":
                volume = Math.max(0, Math.min(100, volume + (req.optBoolean("value") ? 5 : -5)));
                return new JSONObject().put("ok", true).put("data", new JSONObject().put("volume", volume));
            case "names_sync": {
                JSONObject in = req.optJSONObject("names");
                for (java.util.Iterator<String> it = in != null ? in.keys() : java.util.Collections.emptyIterator(); it.hasNext(); ) {
                    String k = it.next();
                    names.put(k, in.get(k));
                }
                return new JSONObject().put("ok", true).put("data", new JSONObject(names.toString()));
            }
            default:
                return new JSONObject().put("ok", false).put("error", "azione sconosciuta: " + req.optString("action"));
        }
    }

    private void dashboard(HttpExchange x) throws Exception {
        String q = x.getRequestURI().getRawQuery();
        String t = q != null && q.startsWith("t=") ? URLDecoder.decode(q.substring(2), "UTF-8") : "";
        if (!tokens.contains(t)) { send(x, 401, "text/plain", "token non valido".getBytes(StandardCharsets.UTF_8)); return; }
        String page = DASHBOARD.replace("{{NAME}}", name).replace("{{TOKEN}}", JSONObject.quote(t));
        send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The PC's dashboard: what plays on the PC, its volume, the phone's speakers by the names the PC
     *  knows, through the reduced bridge (openPhone, phoneConnect, reset, setLook, haptic, lang). */
    static final String DASHBOARD = """
            <!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <title>{{NAME}}</title>
            <style>body{font-family:sans-serif;background:#0e1116;color:#e8edf3;margin:16px}
            button{background:#24303d;color:#fff;border:0;border-radius:8px;padding:10px 14px;margin:4px}
            .muted{color:#9fb3c8}</style></head><body>
            <h1>{{NAME}}</h1>
            <p id="now" class="muted">...</p>
            <p><button onclick="cmd('media',{cmd:'prev'})">&#9664;&#9664;</button>
            <button onclick="cmd('media',{cmd:'toggle'})">&#9654;/&#10074;&#10074;</button>
            <button onclick="cmd('media',{cmd:'next'})">&#9654;&#9654;</button>
            <button onclick="vol(false)">Vol &minus;</button><button onclick="vol(true)">Vol +</button></p>
            <h2>Casse del telefono</h2><div id="spk" class="muted">Nessun nome condiviso</div>
            <p><button onclick="AndroidApp.openPhone()">Telefono</button>
            <button onclick="if(confirm('Dimenticare questo PC?'))AndroidApp.reset()">Dimentica il PC</button></p>
            <script>
            var T={{TOKEN}}, A=window.AndroidApp||{};
            document.documentElement.lang=A.lang?A.lang():'it';
            if(A.setLook)A.setLook('#0e1116',true);
            function api(body){return fetch('/api/action',{method:'POST',headers:{'Content-Type':'application/json',
              'Authorization':'Bearer '+T},body:JSON.stringify(body)}).then(function(r){return r.json()})}
            function cmd(a,extra){if(A.haptic)A.haptic('tick');var b=extra||{};b.action=a;api(b).then(now)}
            function vol(up){cmd('volume_default_step',{value:up})}
            window.appVolumeKey=function(up){vol(up)};
            function now(){api({action:'now'}).then(function(r){var d=r.data||{};
              document.getElementById('now').textContent=d.active?(d.playing?'In riproduzione: ':'In pausa: ')
                +d.title+(d.artist?' \u2014 '+d.artist:'')+' \u00b7 '+d.output+' \u00b7 vol '+d.volume+'%':'Nessuna musica'})}
            api({action:'names_sync',names:{}}).then(function(r){var d=r.data||{},el=document.getElementById('spk');
              var macs=Object.keys(d);if(!macs.length)return;el.textContent='';
              macs.forEach(function(m){var b=document.createElement('button');b.textContent=d[m];
                b.onclick=function(){var ok=A.phoneConnect(m,true);if(A.haptic)A.haptic(ok?'confirm':'reject')};el.appendChild(b)})});
            now();setInterval(now,5000);
            </script></body></html>
            """;

    private static void send(HttpExchange x, int code, JSONObject o) throws Exception {
        send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    /** NAME PIN PORT [--apk FILE CODE VERSION] [TITOLO|ARTISTA ...]; on the console: revoke, pair on, pair off. */
    public static void main(String[] a) throws Exception {
        int i = 3;
        Path apk = null;
        long code = 0;
        String version = null;
        if (a.length > 6 && a[3].equals("--apk")) {
            apk = Path.of(a[4]);
            code = Long.parseLong(a[5]);
            version = a[6];
            i = 7;
        }
        PcServer s = new PcServer(a[0], a[1], java.util.Arrays.copyOfRange(a, i, a.length));
        if (apk != null) s.offerApk(apk, code, version);
        s.start(Integer.parseInt(a[2]));
        System.out.println(s.name + " in ascolto: http " + s.port() + ", scoperta UDP " + DISCOVERY_PORT + ", PIN " + s.pin);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            switch (line.trim()) {
                case "revoke": s.revokeAll(); System.out.println("token revocati"); break;
                case "pair on": s.setPairing(true); System.out.println("abbinamento aperto"); break;
                case "pair off": s.setPairing(false); System.out.println("abbinamento chiuso"); break;
                default: System.out.println("comandi: revoke, pair on, pair off");
            }
        }
        Thread.currentThread().join();
    }
}
