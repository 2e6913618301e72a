/*
 * Tests the PC remote notification and the app update install against a local PcServer. Before
 * each test the bridge pairs with the server using PIN 1234 and waits for an http URL, then
 * returns to the phone page so the full Bridge is used. The Session shadow keeps the bytes written
 * into an installer session and the IntentSender given to commit. That lets the update test
 * compare the APK copy and then reply to the app with a chosen install status.
 */
package it.calvifen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import it.calvifen.stubs.PcServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcRemoteTest.Session.class)
public class PcRemoteTest {
    PcServer pc;
    Kit k;
    final NotificationManager nm = (NotificationManager) Kit.ctx().getSystemService(Context.NOTIFICATION_SERVICE);

    /** Keeps what the app writes into an installer session, which Robolectric's session drops. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static, so it is shared by every Session instance; the test reads it after commit to see
         * what the app wrote.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Stays null until commit runs, which is what the update test waits for.
         */
        static IntentSender committed;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            // Each openWrite starts from empty, so a second write replaces the bytes rather than
            // appending to them.
            written.reset();
            return written;
        }

        @Implementation
        @Override
        protected void commit(IntentSender status) {
            committed = status;
        }
    }

    @Before
    public void start() throws Exception {
        // Granted up front so that posting notifications is permitted for every test in this
        // class.
        shadowOf(Kit.ctx()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        pc = new PcServer("Studio", "1234", "Blue|Joni Mitchell").start(0);
        k = new Kit();
        // Uses the port the server actually bound, read back through pc.port(), and the PIN the
        // server was built with.
        k.bridge().pair("127.0.0.1", pc.port(), "1234");
        k.poll(() -> k.url().startsWith("http://"));
        k.a.runOnUiThread(() -> k.a.showPhone(null));
        k.js.clear();
    }

    @After
    public void stop() { pc.stop(); }

    /**
     * Looks the remote notification up by PcRemote.ID; null while none is posted, which the tests
     * poll on.
     */
    Notification remote() {
        return shadowOf(nm).getNotification(PcRemote.ID);
    }

    @Test
    public void notificationShowsThePcTrackAndItsPlayPauseReachesThePc() throws Exception {
        // Switching the pc_notif extra on is what makes the notification appear, so the test waits
        // for it rather than asserting at once.
        k.bridge().extrasSet("pc_notif", true);
        Kit.until(() -> remote() != null);
        assertEquals("Blue", remote().extras.getString(Notification.EXTRA_TITLE));
        // Action index 2 is play/pause: it reads Riproduci while the PC is not playing, and after
        // its intent is sent it changes to Pausa once the server reports playing.
        Notification.Action toggle = remote().actions[2];
        assertEquals("Riproduci", toggle.title.toString());
        toggle.actionIntent.send();
        Kit.until(() -> "Pausa".contentEquals(remote().actions[2].title));
        assertTrue(pc.playing());
        k.bridge().extrasSet("pc_notif", false);
        Kit.until(() -> remote() == null);
    }

    @Test
    public void unreachablePcShowsRetry() {
        // With the server stopped before the extra is switched on, the notification still appears,
        // but its first action is Riprova.
        pc.stop();
        k.bridge().extrasSet("pc_notif", true);
        Kit.until(() -> remote() != null);
        assertEquals("Riprova", remote().actions[0].title.toString());
    }

    @Test
    public void newerApkIsOfferedInstalledAndAFailureNotified() throws Exception {
        Path apk = Files.createTempFile("app", ".apk");
        // A few bytes are enough, since the test only checks that the same bytes reach the
        // installer session.
        Files.write(apk, new byte[]{'P', 'K', 3, 4, 42});
        pc.offerApk(apk, 2, "2.0");
        // The update offer is reported through pcStatus, which calls onUpdate with JSON whose
        // version_name is the offered 2.0.
        k.bridge().pcStatus();
        assertEquals("2.0", new JSONObject(k.await("onUpdate")).getString("version_name"));
        // Lets the package manager report that install requests are allowed before updateInstall
        // is called.
        shadowOf(Kit.ctx().getPackageManager()).setCanRequestPackageInstalls(true);
        k.bridge().updateInstall();
        Kit.until(() -> Session.committed != null);
        assertArrayEquals(Files.readAllBytes(apk), Session.written.toByteArray());
        // Replies to the committed IntentSender with STATUS_FAILURE as an installer would; the app
        // answers with notification 79.
        Session.committed.sendIntent(Kit.ctx(), 0, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE), null, null);
        Kit.until(() -> shadowOf(nm).getNotification(79) != null);
        assertEquals("Aggiornamento non riuscito", shadowOf(nm).getNotification(79).extras.getString(Notification.EXTRA_TITLE));
    }
}
