/*
 * Checks a local host for a newer build of this app and installs it over the current one. check
 * fetches /api/apk_info with a bearer token and returns the JSON only when its version_code beats
 * the installed versionCode. install then streams /app.apk into a PackageInstaller session and
 * commits it with a PendingIntent aimed back at this same class. The installer's answer arrives in
 * onReceive, which either opens the system confirmation screen or posts a failure notification.
 * Nothing is shared between calls except the session id, which also serves as the PendingIntent
 * request code.
 */
package it.calvifen.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Updater OTA per il telefono: legge /api/apk_info dal celeno
 * locale, scarica /app.apk in streaming e installa via PackageInstaller
 * (commit asincrono → esito in questo stesso receiver).
 */
public class AppUpdater extends BroadcastReceiver {

    /**
     * Uses the long version code from API 28 on and the int field below that; any lookup failure
     * yields 0, so any positive remote code then counts as newer.
     */
    static long versionCode(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    static String versionName(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    /** Info dal celeno con versionCode strettamente maggiore, altrimenti null. */
    static JSONObject check(Context c, String host, int port, String token) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL("http://" + host + ":" + port + "/api/apk_info");
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(3000);
            // Any non-200 status, like any exception below, is reported as "no update" rather than
            // an error.
            if (conn.getResponseCode() != 200) return null;
            JSONObject j = new JSONObject(MainActivity.readAll(conn.getInputStream()));
            // optLong gives 0 when version_code is absent, so a reply without it never beats an
            // installed code of 0 or more.
            long remote = j.optLong("version_code");
            return remote > versionCode(c) ? j : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static boolean canInstall(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    /** Scarica l'APK e avvia l'installazione: il risultato (e l'eventuale
     *  consenso) arriva in onReceive. */
    static void install(Context c, String host, int port, String token) throws Exception {
        // The session is created before any network work, so every failure after this point must
        // abandon it, which the catch below does.
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName()); // la sessione vale solo per noi
        int id = pi.createSession(params);
        URL u = new URL("http://" + host + ":" + port + "/app.apk");
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try (PackageInstaller.Session s = pi.openSession(id)) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != 200)
                throw new Exception(c.getString(R.string.err_update_http, conn.getResponseCode()));
            // A length of zero or less means the size is unknown, and -1 is passed to openWrite
            // for that case.
            long len = conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = s.openWrite("app.apk", 0, len > 0 ? len : -1)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the written bytes to storage before the stream closes and the session is
                // committed.
                s.fsync(out);
            }
            // From API 31 the PendingIntent must be mutable so that the installer can add its
            // status extras to it.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            Intent done = new Intent(c, AppUpdater.class);
            // Using the session id as the request code gives each session its own PendingIntent.
            PendingIntent pending = PendingIntent.getBroadcast(c, id, done, flags);
            s.commit(pending.getIntentSender());
        } catch (Exception e) {
            try { pi.abandonSession(id); } catch (Exception ignored) {}
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra is treated as a failure, so it still produces a notification.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system confirmation activity is launched from a receiver context, which has no
            // task of its own, hence NEW_TASK.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    ctx.startActivity(confirm);
                } catch (Exception e) {
                    // If the confirmation cannot be shown directly, a notification is posted
                    // instead; id 79 is shared with the failure notice, so each replaces the
                    // other.
                    Notifier.show(ctx, 79, ctx.getString(R.string.n_update_ready),
                            ctx.getString(R.string.n_update_ready_text));
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Notifier.show(ctx, 79, ctx.getString(R.string.n_update_failed),
                    msg != null ? msg : ctx.getString(R.string.n_update_retry));
        }
    }
}
