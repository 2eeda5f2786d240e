/*
 * Writes backup files into the backup directory, both valid and invalid ones, then opens the
 * restore screen and checks which backups it lists and what restoring one brings back. The default
 * SharedPreferences are the shared state: each backup() call saves whatever they hold at that
 * moment, so the order of edits, clears and backups decides each file's content. After a row is
 * chosen and two messages are answered, the test reads the restored alarm and settings through
 * AppPrefs and checks that the alarm and time-signal alarms were scheduled again and that a widget
 * update was started.
 */
package net.seldatro.android.voiceclock.activity;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.common.prefs.BackupMetaData;
import net.seldatro.android.voiceclock.common.prefs.PreferenceFileConverter;
import net.seldatro.android.voiceclock.k.ImportScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** J10: the restore screen lists the backups and brings the chosen one back. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Saves the current preferences together with the given metadata through
     * PreferenceFileConverter; mkdirs result is ignored because the directory may already exist
     * from an earlier call.
     */
    private void backup(String name, long time, String memo) throws Exception {
        BackupMetaData meta = new BackupMetaData();
        meta.version = 1;
        meta.timestamp = time;
        meta.memo = memo;
        File directory = BackupActivityBase.getBackupDirectory();
        directory.mkdirs();
        new PreferenceFileConverter(app).save(new File(directory, name), meta);
    }

    private static String date(long time) {
        // The same pattern is formatted in the default time zone, so the expected strings match
        // the screen wherever the test runs.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    @Test
    public void restoresChosenBackupAndSetsSchedulesAgain() throws Exception {
        NextAlarmTime alarm = new NextAlarmTime();
        alarm.index = 2;
        alarm.alarmEnabled = true;
        alarm.label = "Gym";
        alarm.hour = 6;
        alarm.minute = 15;
        alarm.repeatType = 1;
        AppPrefs.saveAlarmItem(app, alarm);
        prefs.edit().putBoolean(app.getString(R.string.pref_key_time_signal), true)
                .putString(app.getString(R.string.pref_key_widget_label_style), "none").commit();
        // This snapshot is taken while the alarm and the two settings are set, so it is the only
        // file that holds them.
        backup("voiceclock_2024_05_01_06_00_00.json", 1714543200000L, "gym days");
        // Clearing makes the live state empty, so after the restore the alarm can only have come
        // back from the chosen file.
        prefs.edit().clear().commit();
        backup("voiceclock_2024_04_01_06_00_00.json", 1711951200000L, "old");
        // A well-formed backup under a name that is expected to be left out of the list.
        backup("notes.json", 1714543200000L, "not a backup");
        // An empty file with a backup-like name, which is expected to be left out too.
        new File(BackupActivityBase.getBackupDirectory(), "voiceclock_broken.json").createNewFile();

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImportScreen screen = Robolectric.setupActivity(ImportScreen.class);
        ListView list = screen.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is a map keyed by "date" and "memo", which are joined here for a compact
            // comparison.
            Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
            rows.add(row.get("date") + " " + row.get("memo"));
        }
        // Only the two voiceclock_ files with valid content are listed, the later timestamp first.
        assertEquals(List.of(date(1714543200000L) + " gym days", date(1711951200000L) + " old"), rows);

        // Row 0 is the backup holding the alarm, as the ordering asserted above shows.
        shadowOf(list).performItemClick(0);
        // The first message asks for confirmation and names the backup's date; the second reports
        // success.
        assertEquals("Restore the settings saved on " + date(1714543200000L) + "? The current settings are replaced.", answer());
        assertEquals("The settings were restored.", answer());
        assertTrue(screen.isFinishing());

        assertEquals("Gym", AppPrefs.loadAlarm(app, 2).label);
        assertTrue(AppPrefs.isAlarmEnabled(app, 2));
        assertEquals("none", AppPrefs.getWidgetLabelStyle(app));
        List<String> scheduled = new ArrayList<>();
        // Collects the action of every pending intent the shadow AlarmManager holds, so the test
        // can check which kinds of alarm were set after the restore.
        for (ScheduledAlarm at : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            scheduled.add(shadowOf(at.operation).getSavedIntent().getAction());
        }
        assertTrue(scheduled.contains(app.getPackageName() + ".action.Alarm"));
        assertTrue(scheduled.contains(app.getPackageName() + ".action.TimeSignal"));
        List<String> commands = new ArrayList<>();
        // Drains the queue of started service intents until it returns null.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            commands.add(i.getAction());
        }
        assertTrue(commands.contains(app.getPackageName() + ".action.UpdateWidgets"));
    }
}
