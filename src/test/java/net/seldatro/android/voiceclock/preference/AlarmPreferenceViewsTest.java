/*
 * Checks two alarm preference views that show one stored setting and take their enabled state from
 * another, all read from the default SharedPreferences under keys built for alarm 4.
 */
package net.seldatro.android.voiceclock.preference;

import static net.seldatro.android.voiceclock.fragment.Screens.summary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The alarm rows that read a second setting: shown from one, enabled by the other. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPreferenceViewsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private SharedPreferences set(int format, Object value) {
        // Builds the per-alarm key from the format string and id 4, matching setAlarmId(4).
        // Integers go through putInt and anything else is stored as a String, and commit writes
        // before updateView reads.
        String key = AppPrefs.getStringWithId(app, format, 4);
        if (value instanceof Integer) prefs.edit().putInt(key, (Integer) value).commit();
        else prefs.edit().putString(key, (String) value).commit();
        return prefs;
    }

    @Test
    public void oneDayShowsItsNameAndNeedsWeeklyRepeat() {
        AlarmDayOfWeekPreferenceView days = new AlarmDayOfWeekPreferenceView(app, null);
        days.setAlarmId(4);
        days.updateView(set(R.string.pref_key_alarm_day_of_week_format, 3));
        assertEquals("Wed", summary(days));
        // Disabled because only the day was stored, and the setting that enables this row was
        // never written.
        assertFalse(days.isEnabled());
    }

    @Test
    public void fileShowsItsNameAndNeedsFileSound() {
        ExternalSoundPreferenceView file = new ExternalSoundPreferenceView(app, null);
        file.setAlarmId(4);
        file.updateView(set(R.string.pref_key_alarm_sound_ext_path_format, "/sdcard/Music/tone.mp3"));
        // Only the last path segment is shown as the summary.
        assertEquals("tone.mp3", summary(file));
        assertFalse(file.isEnabled());
        // The path stays stored, and writing sound type 1 alone turns the row on.
        file.updateView(set(R.string.pref_key_alarm_sound_type_format, 1));
        assertTrue(file.isEnabled());
    }
}
