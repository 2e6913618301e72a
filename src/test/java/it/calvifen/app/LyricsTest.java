/*
 * Tests lyrics and cover lookups against a local WebServices stub fed from a temporary folder. Its
 * data.json lists one song with synced and plain lyrics, plus one cover image file.
 * WebServices.route points the app at the stub's port before Kit launches the activity. Each test
 * reads what the page would receive through Kit.await, and the stub is stopped after each test.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import it.calvifen.stubs.WebServices;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    WebServices web;
    Kit k;

    @Before
    public void start() throws Exception {
        Path dir = Files.createTempDirectory("web");
        // A 40 by 40 red PNG serves as the cover file.
        Bitmap img = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        img.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        img.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(dir.resolve("blue.png"), png.toByteArray());
        // Synced lines use [mm:ss.xx] stamps: 00:01.50 becomes 1.5 s and 01:02.00 becomes 62 s, as
        // the first test checks.
        Files.writeString(dir.resolve("data.json"), new JSONObject()
                .put("songs", new JSONArray().put(new JSONObject().put("artist", "Joni Mitchell").put("title", "Blue")
                        .put("album", "Blue").put("duration", 180)
                        .put("synced", "[00:01.50] Onde lente sulla riva\n[01:02.00] Il mare torna piano")
                        .put("plain", "Onde lente sulla riva\nIl mare torna piano")))
                .put("covers", new JSONArray().put(new JSONObject().put("artist", "Joni Mitchell")
                        .put("title", "Blue").put("image", "blue.png"))).toString());
        // Port 0 lets the system pick a free port, which port() reads back.
        web = new WebServices(dir.resolve("data.json")).start(0);
        WebServices.route(web.port());
        k = new Kit();
    }

    @After
    public void stop() { web.stop(); }

    @Test
    public void knownSongGetsSyncedLinesForItsKey() throws Exception {
        k.bridge().lyrics("Blue", "Joni Mitchell", "Blue", 180);
        JSONObject r = new JSONObject(k.await("onLyrics"));
        // The key joins the artist and the title with a bar.
        assertEquals("Joni Mitchell|Blue", r.getString("key"));
        JSONArray first = r.getJSONArray("synced").getJSONArray(0);
        assertEquals(1.5, first.getDouble(0), 1e-9);
        assertEquals("Onde lente sulla riva", first.getString(1));
        assertEquals(62.0, r.getJSONArray("synced").getJSONArray(1).getDouble(0), 1e-9);
    }

    @Test
    public void unknownSongGetsNoLinesAndADownServiceSaysOffline() throws Exception {
        k.bridge().lyrics("River", "Joni Mitchell", "", 0);
        JSONObject r = new JSONObject(k.await("onLyrics"));
        // An unknown song returns neither lyrics nor an offline flag.
        assertFalse(r.has("synced") || r.has("plain") || r.has("offline"));
        // With the stub down, the known song reports offline. The stub is started again so the
        // @After stop has something to stop.
        web.stop();
        k.bridge().lyrics("Blue", "Joni Mitchell", "Blue", 180);
        assertTrue(new JSONObject(k.await("onLyrics")).getBoolean("offline"));
        web.start(0);
    }

    @Test
    public void onlineCoverIsFoundForASessionWithoutArtwork() throws Exception {
        // The session title carries a remaster suffix, while the stub knows only Blue.
        Kit.session("Blue (2021 Remaster)", "Joni Mitchell", true);
        k.bridge().setOnlineCovers(true);
        // Just after online covers are turned on, there is no art key yet.
        assertEquals("", new JSONObject(k.bridge().phoneState()).getJSONObject("media").getString("art_key"));
        // Moves the clock on 4 s before asking again; poll then waits for the cover to arrive.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        k.bridge().phoneState();
        k.poll(() -> !k.bridge().phoneArt().isEmpty());
        // The cover comes back as a JPEG data URI even though the stub serves a PNG.
        assertTrue(k.bridge().phoneArt().startsWith("data:image/jpeg;base64,"));
        assertFalse(new JSONObject(k.bridge().phoneState()).getJSONObject("media").getString("art_key").isEmpty());
    }
}
