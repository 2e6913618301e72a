/*
 * Tests options and backup through the bridge. Extras flags accept only known names. Night mode
 * caps its maximum at 100 and applies it to the music volume, and boot re-schedules the night
 * alarm. A backup exported to a picked file restores settings and history after both preference
 * stores are wiped, and a file naming another app is refused. The pick helper answers the
 * activity's document picker with a temporary file.
 */
package it.calvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsBackupTest {
    final Application c = Kit.ctx();

    @Test
    public void flagsAndNightModeClampTheVolumeAndBootReArmsIt() throws Exception {
        MainActivity.Bridge b = new Kit().bridge();
        b.extrasSet("auto_resume", true);
        // An unknown flag is dropped, so extrasGet does not list it.
        b.extrasSet("inventata", true);
        JSONObject x = new JSONObject(b.extrasGet());
        assertTrue(x.getBoolean("auto_resume"));
        assertFalse(x.has("inventata"));
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        // Starts at full volume so the night limit has something to lower.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The 00:00 to 00:00 window counts as active in this test, and the maximum of 200 is
        // stored as 100.
        b.nightSet(true, "00:00", "00:00", 200);
        x = new JSONObject(b.extrasGet());
        assertTrue(x.getBoolean("night_active"));
        assertEquals(100, x.getJSONObject("night").getInt("max"));
        // With a limit of 25, the volume drops to about 25%, within 4 points.
        b.nightSet(true, "00:00", "00:00", 25);
        assertEquals(25, Extras.percent(am), 4);
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Rebuilds the night PendingIntent, with request code 12 and the NIGHT action on Extras,
        // to cancel that alarm and leave nothing scheduled.
        alarms.cancel(PendingIntent.getBroadcast(c, 12, new Intent(c, Extras.class).setAction("it.calvifen.app.NIGHT"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Boot must schedule the NIGHT alarm again.
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a ->
                "it.calvifen.app.NIGHT".equals(shadowOf(a.operation).getSavedIntent().getAction())));
    }

    /** Answers the document picker that the app opened with the given file. */
    static void pick(Kit k, File f) {
        // Takes the intent the activity started for a result and replies with RESULT_OK and the
        // file's URI.
        Intent asked = shadowOf(k.a).getNextStartedActivityForResult().intent;
        shadowOf(k.a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    @Test
    public void exportThenImportRestoresSettingsAndHistory() throws Exception {
        Store st = new Store(c);
        st.setNickname("00:11:22:33:44:55", "Cucina");
        Extras.historySee(c, "Hejira", "Joni Mitchell", "Hejira", "Player", true);
        Kit k = new Kit();
        File f = File.createTempFile("backup", ".json");
        // The page's own settings go in as JSON and come back on restore through onBackupRestored.
        k.bridge().backupExport("{\"bg\":\"#223344\",\"light\":true}");
        pick(k, f);
        assertEquals("\"Backup salvato\"", k.await("onBackupDone"));
        // The file is tagged with this app name, and import checks the tag, as the last test
        // shows.
        assertEquals("controller-casse-phone", new JSONObject(Files.readString(f.toPath())).getString("app"));
        // Clears both preference files, so only the backup can bring the nickname and history
        // back.
        st.p.edit().clear().apply();
        st.data.edit().clear().apply();
        k.bridge().backupImport();
        pick(k, f);
        assertEquals("#223344", new JSONObject(k.await("onBackupRestored")).getString("bg"));
        // For this backup the app reports 2 restored settings.
        assertEquals("\"Ripristinate 2 impostazioni\"", k.await("onBackupDone"));
        assertEquals("Cucina", st.nickname("00:11:22:33:44:55"));
        assertEquals("Hejira", new JSONArray(k.bridge().historyGet()).getJSONObject(0).getString("title"));
    }

    @Test
    public void aFileThatIsNotABackupIsRefused() throws Exception {
        Kit k = new Kit();
        File f = File.createTempFile("other", ".json");
        // A JSON file whose app value differs must be answered through onBackupError.
        Files.writeString(f.toPath(), "{\"app\":\"altro\"}");
        k.bridge().backupImport();
        pick(k, f);
        assertTrue(k.await("onBackupError").contains("non è un backup"));
    }
}
