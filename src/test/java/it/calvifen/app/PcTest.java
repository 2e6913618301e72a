/*
 * Exercises the PC side of MainActivity.Bridge against a PcServer holding two tracks: discovery
 * and probing, pairing with right and wrong PINs, opening the dashboard, relaying commands, status
 * and token revocation, nickname sync, and the reduced dashboard bridge. A fresh server and Kit
 * are made before each test and the server is stopped after it. pair() pairs with the right PIN
 * and waits for the http dashboard URL. phone() returns to the phone page so the full Bridge is
 * used again.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import it.calvifen.stubs.PcServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcTest {
    PcServer pc;
    Kit k;

    @Before
    public void start() throws Exception {
        pc = new PcServer("Studio", "1234", "Blue|Joni Mitchell", "Hejira|Joni Mitchell").start(0);
        k = new Kit();
    }

    @After
    public void stop() { pc.stop(); }

    void pair() {
        k.bridge().pair("127.0.0.1", pc.port(), "1234");
        k.poll(() -> k.url().startsWith("http://"));
    }

    /** Back from the dashboard to the phone page, whose bridge is the full one. */
    MainActivity.Bridge phone() {
        k.a.runOnUiThread(() -> k.a.showPhone(null));
        k.js.clear();
        return k.bridge();
    }

    @Test
    public void discoverAndProbeFindTheStandIn() throws Exception {
        k.bridge().discover();
        // The first discovered entry must be the local server, with its name, loopback host and
        // actual port.
        JSONObject found = new JSONArray(k.await("onDiscover")).getJSONObject(0);
        assertEquals("Studio", found.getString("name"));
        assertEquals("127.0.0.1", found.getString("host"));
        assertEquals(pc.port(), found.getInt("port"));
        // probe takes host and port as one host:port string and answers through the same
        // onDiscover callback.
        k.bridge().probe("127.0.0.1:" + pc.port());
        assertEquals("Studio", new JSONArray(k.await("onDiscover")).getJSONObject(0).getString("name"));
    }

    @Test
    public void pairingSavesTheTokenAndOpensTheDashboard() throws Exception {
        pair();
        Store st = new Store(k.a);
        assertTrue(st.paired());
        assertEquals("Studio", st.pcName());
        assertEquals("http://127.0.0.1:" + pc.port() + "/?t=" + java.net.URLEncoder.encode(st.token(), "UTF-8"), k.url());
        assertTrue(k.a.onDashboard);
    }

    @Test
    public void wrongPinAndClosedPairingAreTold() throws Exception {
        k.bridge().pair("127.0.0.1", pc.port(), "9999");
        // The callback argument is a bare JSON string, so it is wrapped in brackets and parsed as
        // a one-element array.
        assertEquals("PIN errato", new JSONArray("[" + k.await("onPairError") + "]").getString(0));
        // With pairing closed, the server refuses even the right PIN, and the error is the
        // localized pair_enable_on_pc text.
        pc.setPairing(false);
        k.bridge().pair("127.0.0.1", pc.port(), "1234");
        assertEquals(k.a.getString(R.string.pair_enable_on_pc), new JSONArray("[" + k.await("onPairError") + "]").getString(0));
        assertFalse(new Store(k.a).paired());
    }

    @Test
    public void openPcReachesTheDashboardOrSaysItIsUnavailable() throws Exception {
        pair();
        phone().openPC();
        k.poll(() -> k.url().startsWith("http://127.0.0.1:" + pc.port() + "/?t="));
        pc.stop();
        pc = new PcServer("Altro", "0000").start(0);   // the PC's server gone; discovery finds another
        phone().openPC();
        k.await("onPcUnavailable");
        assertTrue(new Store(k.a).paired());
    }

    @Test
    public void pcCommandHandsTheAnswerToTheCallback() throws Exception {
        pair();
        // The second argument names the page callback that gets the server's reply; for the now
        // action the reply holds the current track under data, here the first track, Blue.
        phone().pcCommand("{\"action\":\"now\"}", "onNow");
        JSONObject now = new JSONObject(k.await("onNow")).getJSONObject("data");
        assertEquals("Blue", now.getString("title"));
        assertEquals("Joni Mitchell", now.getString("artist"));
        // An unknown action comes back as a reply with ok set to false, through the same callback.
        k.bridge().pcCommand("{\"action\":\"boh\"}", "onNow");
        assertFalse(new JSONObject(k.await("onNow")).getBoolean("ok"));
    }

    @Test
    public void pcStatusIsOnlineAndARevokedTokenForgetsThePc() throws Exception {
        pair();
        phone().pcStatus();
        JSONObject s = new JSONObject(k.await("onPcStatus"));
        assertTrue(s.getBoolean("online"));
        assertEquals("Studio", s.getString("name"));
        assertEquals("lan", s.getString("via"));
        // Once the server revokes all tokens, the next status check clears the pairing and sends
        // the page to phone.html#revoked.
        pc.revokeAll();
        k.bridge().pcStatus();
        k.poll(() -> k.url().endsWith("phone.html#revoked"));
        assertFalse(new Store(k.a).paired());
    }

    @Test
    public void nameSyncAdoptsThePcNamesButKeepsThePhoneOnes() throws Exception {
        pair();
        Store st = new Store(k.a);
        // A phone-side nickname for :02 must survive the sync, while :01, which has none, takes
        // the PC's Salotto.
        st.setNickname("AA:BB:CC:00:00:02", "Cucina");
        MainActivity.Bridge b = phone();
        b.pcCommand("{\"action\":\"names_sync\",\"names\":{\"AA:BB:CC:00:00:01\":\"Salotto\","
                + "\"AA:BB:CC:00:00:02\":\"Cucina del PC\"}}", "onSync");
        k.await("onSync");
        // Zeroing lastNamesSync makes the following pcStatus apply the PC's names; onPhoneChanged
        // is awaited before the nicknames are read.
        k.a.lastNamesSync = 0;
        b.pcStatus();
        k.await("onPhoneChanged");
        assertEquals("Salotto", st.nickname("AA:BB:CC:00:00:01"));
        assertEquals("Cucina", st.nickname("AA:BB:CC:00:00:02"));
    }

    @Test
    public void dashboardHasTheReducedBridgeTheVolumeKeysAndBack() throws Exception {
        pair();
        // While the dashboard is shown, the AndroidApp interface is a DashBridge and not the full
        // Bridge.
        assertTrue(shadowOf(k.a.web).getJavascriptInterface("AndroidApp") instanceof MainActivity.DashBridge);
        // Volume up is consumed, since onKeyDown returns true, and is passed to the page as
        // appVolumeKey(true), guarded for a page that does not define it.
        assertTrue(k.a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("window.appVolumeKey&&window.appVolumeKey(true)", shadowOf(k.a.web).getLastEvaluatedJavascript());
        // Back first asks the page through JavaScript; an answer of false lets the activity go
        // back to phone.html.
        k.a.onBackPressed();
        shadowOf(k.a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");   // the page kept nothing open
        assertEquals("file:///android_asset/phone.html", k.url());
        k.bridge().openPC();
        k.poll(() -> k.url().startsWith("http://"));
        ((MainActivity.DashBridge) shadowOf(k.a.web).getJavascriptInterface("AndroidApp")).reset();
        assertFalse(new Store(k.a).paired());
        assertEquals("file:///android_asset/phone.html", k.url());
    }
}
