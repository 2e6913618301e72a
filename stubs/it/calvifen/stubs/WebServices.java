/*
 * Stand-in for the public services that the app asks for lyrics and covers, which can't be
 * reached here: LRCLIB (/api/get, /api/search), iTunes' and Deezer's /search, and the cover
 * images they point to. It answers from a data file given at start:
 *   {"songs":  [{"artist","title","album","duration","synced","plain","instrumental"}],
 *    "covers": [{"artist","title","image": <image file, relative to the data file>}]}
 * route() sends the app's https requests for lrclib.net, itunes.apple.com and api.deezer.com to
 * it, outside the app's code, by a URL handler for the whole JVM; the app's URLs stay as they are.
 */
package it.calvifen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebServices {

    static final List<String> HOSTS = List.of("lrclib.net", "itunes.apple.com", "api.deezer.com");
    static final String PORT_PROPERTY = "casse.webservices.port";
    static final URL DEFAULT_HTTPS = defaultHttps();

    final JSONArray songs;
    final JSONArray covers;
    final Path dir;
    private HttpServer http;

    public WebServices(Path data) throws Exception {
        JSONObject o = new JSONObject(Files.readString(data));
        songs = o.optJSONArray("songs") != null ? o.optJSONArray("songs") : new JSONArray();
        covers = o.optJSONArray("covers") != null ? o.optJSONArray("covers") : new JSONArray();
        dir = data.toAbsolutePath().getParent();
    }

    public WebServices start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** From now on the three services' https URLs reach the stand-in on this port. */
    public static void route(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Router() : null);
        } catch (Error alreadySet) {
            // once per JVM: a Robolectric sandbox before this one set it, and it reads the property too
        }
    }

    private static URL defaultHttps() {
        try { return new URL("https://localhost/"); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static final class Router extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null || !HOSTS.contains(u.getHost()))
                return new URL(DEFAULT_HTTPS, u.toString()).openConnection();   // the JVM's own https
            return new URL("http://127.0.0.1:" + port + "/" + u.getHost() + u.getFile()).openConnection();
        }
    }

    static String norm(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    /** Every entry of the list whose artist and title hold the words asked for. */
    static JSONArray match(JSONArray list, String artist, String title, boolean exact) throws Exception {
        JSONArray out = new JSONArray();
        String a = norm(artist), t = norm(title);
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            String ea = norm(e.optString("artist")), et = norm(e.optString("title"));
            if (exact ? ea.equals(a) && et.equals(t) : (ea.contains(a) || a.contains(ea)) && t.contains(et))
                out.put(e);
        }
        return out;
    }

    static JSONObject lrclib(JSONObject s) throws Exception {
        return new JSONObject().put("trackName", s.optString("title")).put("artistName", s.optString("artist"))
                .put("albumName", s.optString("album")).put("duration", s.optDouble("duration", 0))
                .put("instrumental", s.optBoolean("instrumental"))
                .put("plainLyrics", s.has("plain") ? s.get("plain") : JSONObject.NULL)
                .put("syncedLyrics", s.has("synced") ? s.get("synced") : JSONObject.NULL);
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String base = "http://127.0.0.1:" + port() + "/cover/";
            // LRCLIB's own lookup also takes the album and duration; this one matches only on
            // normalized artist and title and returns the first such song.
            if (path.equals("/lrclib.net/api/get")) {
                JSONArray m = match(songs, q.get("artist_name"), q.get("track_name"), true);
                if (m.length() == 0) send(x, 404, "application/json", new JSONObject().put("code", 404)
                        .put("name", "TrackNotFound").put("message", "Failed to find specified track").toString());
                else send(x, 200, "application/json", lrclib(m.getJSONObject(0)).toString());
            } else if (path.equals("/lrclib.net/api/search")) {
                JSONArray m = match(songs, q.get("artist_name"), q.get("track_name"), false), out = new JSONArray();
                for (int i = 0; i < m.length(); i++) out.put(lrclib(m.getJSONObject(i)));
                send(x, 200, "application/json", out.toString());
            } else if (path.equals("/itunes.apple.com/search")) {
                JSONArray out = new JSONArray();
                String term = norm(q.get("term"));
                for (int i = 0; i < covers.length(); i++) {
                    JSONObject c = covers.getJSONObject(i);
                    // A cover is listed only when the normalized term holds both its artist and
                    // its title; the real iTunes search ranks keyword matches and gives many more
                    // fields per result.
                    if (term.contains(norm(c.optString("artist"))) && term.contains(norm(c.optString("title"))))
                        out.put(new JSONObject().put("artistName", c.optString("artist"))
                                .put("trackName", c.optString("title"))
                                .put("artworkUrl100", base + i + "/100x100bb.jpg"));
                }
                send(x, 200, "application/json", new JSONObject().put("resultCount", out.length())
                        .put("results", out).toString());
            } else if (path.equals("/api.deezer.com/search")) {
                // q is: artist:"X" track:"Y"
                String[] p = q.getOrDefault("q", "").split("\"");
                // Only a q of the form artist:"X" track:"Y" is understood; any other Deezer query
                // gives no results here.
                JSONArray m = p.length >= 4 ? match(covers, p[1], p[3], false) : new JSONArray(), out = new JSONArray();
                for (int i = 0; i < m.length(); i++) {
                    JSONObject c = m.getJSONObject(i);
                    String url = base + indexOf(c) + "/1000x1000.jpg";
                    out.put(new JSONObject().put("title", c.optString("title"))
                            .put("artist", new JSONObject().put("name", c.optString("artist")))
                            .put("album", new JSONObject().put("cover_big", url).put("cover_xl", url)));
                }
                send(x, 200, "application/json", new JSONObject().put("data", out).put("total", out.length()).toString());
            } else if (path.startsWith("/cover/")) {
                // Only the index is read from the path, so the size in the file name, which the
                // real image hosts use to pick a size, is ignored and every size gives the same
                // file.
                int i = Integer.parseInt(path.split("/")[2]);
                String file = covers.getJSONObject(i).getString("image");
                byte[] img = Files.readAllBytes(dir.resolve(file));
                x.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file));
                x.sendResponseHeaders(200, img.length);
                try (OutputStream os = x.getResponseBody()) { os.write(img); }
            } else send(x, 404, "text/plain", "not found");
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    private int indexOf(JSONObject c) {
        for (int i = 0; i < covers.length(); i++) if (covers.opt(i) == c) return i;
        return -1;
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    /** DATA_FILE [PORT]: serves the data and prints the port that route() takes. */
    public static void main(String[] a) throws Exception {
        WebServices w = new WebServices(Path.of(a[0])).start(a.length > 1 ? Integer.parseInt(a[1]) : 0);
        System.out.println("testi e copertine su http://127.0.0.1:" + w.port() + "/");
        Thread.currentThread().join();
    }
}
