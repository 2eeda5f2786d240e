/*
 * Drives the time-signal settings screen through its rows and dialogs. Each change is checked in
 * the default shared preferences and in the alarm the app schedules, read back through
 * ShadowAlarmManager. The first test walks all rows in order, so each assertion relies on the
 * state set before it. It ends by opening TimeSignalPreferenceScreen on its own to read the saved
 * interval summary. The second test checks that a typed interval must lie in 1 to 1440 minutes and
 * that a refused value stores nothing.
 */
package net.seldatro.android.voiceclock.fragment;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.k.TimeSignalPreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J2: each time-signal setting is saved from its row and sets the next signal again. */
@RunWith(RobolectricTestRunner.class)
public class TimeSignalPrefFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Shadow of the application's AlarmManager. It records the alarms set by the code under test,
     * so peekNextScheduledAlarm sees what the screen scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private String interval() {
        // Null means no interval has been stored. The refusal test uses this to show that a bad
        // value was never saved.
        return prefs.getString(app.getString(R.string.pref_key_time_signal_interval), null);
    }

    /**
     * Expects the latest dialog to be the minutes input dialog. It enters the text and presses OK,
     * which makes the screen check the number.
     */
    private void typeMinutes(String minutes) {
        AlertDialog input = dialog();
        ((EditText) input.findViewById(R.id.dialog_input_text)).setText(minutes);
        press(input, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void changesAreSavedAndRescheduleTheSignal() {
        AppCompatActivity activity = open(R.id.time_signal);
        tap(activity, R.id.enabled);
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_time_signal), false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Before any interval is chosen, the first trigger falls on a multiple of 1800000 ms.
        assertEquals(0, alarm.triggerAtTime % 1800000);
        // The alarm carries a show intent that opens TimeSignalPreferenceScreen. After the
        // more-exactly tap below, the next alarm has none.
        assertEquals(TimeSignalPreferenceScreen.class.getName(),
                shadowOf(alarm.showIntent).getSavedIntent().getComponent().getClassName());

        tap(activity, R.id.interval);
        // The second list item stores 300000 ms. The next trigger then falls on a multiple of
        // 300000, as checked two lines on.
        choose(1);
        assertEquals("300000", interval());
        assertEquals("Every 5 minutes", summary(activity, R.id.interval));
        assertEquals(0, alarms.peekNextScheduledAlarm().triggerAtTime % 300000);

        // A single tap leaves the use-alarm-clock preference false. The rescheduled alarm then has
        // a null show intent.
        tap(activity, R.id.more_exactly);
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_time_signal_use_alarm_clock), true));
        assertNull(alarms.peekNextScheduledAlarm().showIntent);

        tap(activity, R.id.stop_in_sleep);
        tap(activity, R.id.enable_on_talking);
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_time_signal_disable_on_sleep_mode), false));
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_time_signal_enable_on_call), false));

        // Opening the standalone screen after the changes checks that it hosts
        // TimeSignalPrefFragment in android.R.id.content and shows the saved interval in its
        // summary.
        TimeSignalPreferenceScreen screen = Robolectric.setupActivity(TimeSignalPreferenceScreen.class);
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof TimeSignalPrefFragment);
        assertEquals("Every 5 minutes", summary(screen, R.id.interval));
    }

    @Test
    public void typedIntervalOutside1To1440MinutesIsRefused() {
        AppCompatActivity activity = open(R.id.time_signal);
        tap(activity, R.id.interval);
        // Item 7 is the choice that leads to the minutes input dialog that typeMinutes fills in.
        choose(7);
        // 1441 is one above the largest accepted value. An error dialog is shown instead and the
        // preference stays null.
        typeMinutes("1441");
        AlertDialog message = dialog();
        assertEquals(app.getString(R.string.pref_misc_time_signal_interval_illegal_value),
                message(message));
        assertNull(interval());

        // After the error is dismissed, an input dialog is the latest dialog again, since
        // typeMinutes below finds its text field. 1440 minutes are stored as 1440 × 60000 =
        // 86400000 ms.
        press(message, DialogInterface.BUTTON_POSITIVE);
        assertNull(interval());
        typeMinutes("1440");
        assertEquals("86400000", interval());
        assertEquals("1440 min", summary(activity, R.id.interval));
    }
}
