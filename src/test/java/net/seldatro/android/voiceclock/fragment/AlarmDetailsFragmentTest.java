/*
 * Tests the details screen of alarm 3, whose preference keys are built by AppPrefs.getStringWithId
 * from a format resource and the id. Values seeded before the screen opens appear in the row
 * summaries, each dialog or toggle writes back to the same keys, and turning the alarm on
 * schedules the next alarm in AlarmManager. Other tests cover a sound file returned by the browser
 * being stored, a time chosen in a dialog that survived recreation, and an out-of-range id of 20
 * sending the user back to the main fragment.
 */
package net.seldatro.android.voiceclock.fragment;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TimePicker;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.k.AlarmDetailsScreen;
import net.seldatro.android.voiceclock.k.FileBrowserScreen;
import net.seldatro.android.voiceclock.k.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

/** J5: the details of one alarm; each change is saved and the next alarm set again. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDetailsFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private String key(int format) {
        // Every key here is for alarm 3, the screen that alarm3() opens.
        return AppPrefs.getStringWithId(app, format, 3);
    }

    @Test
    public void changesAreSavedAndNextAlarmIsSet() {
        // The time is stored as the string "07:30" and shown as "7:30 AM"; repeat type 2 is what
        // enables the day-of-week row.
        prefs.edit().putString(key(R.string.pref_key_alarm_time_format), "07:30")
                .putInt(key(R.string.pref_key_alarm_repeat_type_format), 2).commit();
        AppCompatActivity screen = alarm3().get();
        assertEquals("7:30 AM", summary(screen, R.id.time));
        // The external sound row is disabled while the sound type is left unset; the next test
        // sets it to 1 and uses that row.
        assertFalse(screen.findViewById(R.id.sound_ext_path).isEnabled());

        View days = screen.findViewById(R.id.day_of_week);
        assertTrue(days.isEnabled());
        AlertDialog dialog = tap(screen, R.id.day_of_week);
        // Sunday (day 0, the default) is checked at first.
        for (int item : new int[]{0, 1, 3}) {
            // Item 0 unchecks Sunday, and items 1 and 3 check Monday and Wednesday.
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
        }
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The Mon, Wed choice is saved as 7, the same day value AlarmListFragmentTest stores
        // together with repeatDays 1 and 3.
        assertEquals(7, prefs.getInt(key(R.string.pref_key_alarm_day_of_week_format), 0));
        assertEquals("Mon, Wed", summary(days));

        screen.findViewById(R.id.enabled).performClick();
        assertTrue(prefs.getBoolean(key(R.string.pref_key_alarm_enabled_format), false));
        // getNextScheduledAlarm removes the alarm from the shadow's queue as it returns it.
        ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.triggerAtTime);
        // 7 * 60 + 30 = 450 minutes after midnight, compared in the local time zone.
        assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        int day = at.get(Calendar.DAY_OF_WEEK);
        // Which of the two days comes next depends on the day the test runs.
        assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
    }

    @Test
    public void soundFileFromBrowserIsStored() {
        prefs.edit().putInt(key(R.string.pref_key_alarm_sound_type_format), 1).commit();
        AppCompatActivity screen = alarm3().get();
        View file = screen.findViewById(R.id.sound_ext_path);
        assertEquals("Not chosen", summary(file));
        file.performClick();
        // The browser is started for a result, which is then answered by hand below.
        Intent browser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserScreen.class.getName(), browser.getComponent().getClassName());

        // The result is delivered as the browser would send it, and idle() lets posted work save
        // the path and update the summary.
        shadowOf(screen).receiveResult(browser, Activity.RESULT_OK, new Intent()
                .putExtra("SelectedPath", "/sdcard/Music/bell.ogg").putExtra("FileName", "bell.ogg"));
        idle();
        assertEquals("/sdcard/Music/bell.ogg", prefs.getString(key(R.string.pref_key_alarm_sound_ext_path_format), null));
        assertEquals("bell.ogg", summary(file));
    }

    @Test
    public void timeChosenAfterRotationIsSaved() {
        ActivityController<AlarmDetailsScreen> controller = alarm3();
        controller.get().findViewById(R.id.time).performClick();
        idle();
        // recreate() tears down and rebuilds the activity as a rotation would, while the time
        // dialog stays open.
        controller.recreate();
        AlertDialog dialog = dialog();
        ((TimePicker) dialog.findViewById(R.id.preference_time_start)).setHour(9);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Only the hour was changed, so the summary reads 9:00 AM from the recreated screen.
        assertEquals("9:00 AM", summary(controller.get(), R.id.time));
    }

    @Test
    public void idOutsideRangeGoesBack() {
        AppCompatActivity main = Robolectric.setupActivity(MainScreen.class);
        AlarmDetailsFragment details = new AlarmDetailsFragment();
        // The list holds twenty alarms, so 20 is one past the highest index.
        AlarmDetailsFragment.setAlarmIdArgument(details, 20);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, details).addToBackStack(null).commit();
        // The details fragment backs out at once, leaving the main fragment shown.
        assertEquals(MainFragment.class, MainFragmentTest.shown(main).getClass());
    }
}
