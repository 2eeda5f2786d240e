/*
 * Writes the time-signal preferences, calls TimeSignalController.setupNextTimeSignal, and inspects
 * the first alarm held by the shadow AlarmManager. The trigger must be an exact multiple of the
 * interval in milliseconds, falling after the call and at most one interval ahead. The alarm-clock
 * option decides whether a show intent pointing to the given screen class is attached. A negative
 * interval is expected to fall back to 1800000 ms, and turning the signal off leaves no alarm.
 */
package net.seldatro.android.voiceclock.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.k.TimeSignalPreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The next time signal falls on the next multiple of the interval. */
@RunWith(RobolectricTestRunner.class)
public class TimeSignalControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    private ShadowAlarmManager.ScheduledAlarm setup(boolean enabled, String interval, boolean alarmClock) {
        // commit() writes synchronously, so the controller reads the new values.
        prefs.edit().putBoolean(context.getString(R.string.pref_key_time_signal), enabled)
                .putString(context.getString(R.string.pref_key_time_signal_interval), interval)
                .putBoolean(context.getString(R.string.pref_key_time_signal_use_alarm_clock), alarmClock)
                .commit();
        TimeSignalController.setupNextTimeSignal(context, TimeSignalPreferenceScreen.class);
        // Peeking leaves the alarm in place and returns null when nothing is scheduled, which the
        // off test relies on.
        return alarms.peekNextScheduledAlarm();
    }

    private static void assertNextMultiple(long interval, long before, ShadowAlarmManager.ScheduledAlarm alarm) {
        long at = alarm.triggerAtTime;
        // Multiples are counted from the epoch in milliseconds; with 300000 the signal lands on a
        // five-minute boundary.
        assertEquals(0, at % interval);
        // Example: before 1000000 and interval 300000 give the next multiple 1200000, which is
        // above 1000100 and below about 1300100; the 100 ms margins allow for time passing during
        // the call.
        assertTrue(at > before + 100 && at <= System.currentTimeMillis() + 100 + interval);
    }

    @Test
    public void alarmClockAtNextMultipleOfInterval() {
        long before = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = setup(true, "300000", true);
        assertNextMultiple(300000, before, alarm);
        // The show intent opens the class passed to the controller, and the operation carries the
        // package-scoped TimeSignal action.
        assertEquals(TimeSignalPreferenceScreen.class.getName(),
                shadowOf(alarm.showIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(context.getPackageName() + ".action.TimeSignal",
                shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void exactAlarmForOtherIntervalWithoutAlarmClock() {
        long before = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = setup(true, "420000", false);
        assertNextMultiple(420000, before, alarm);
        // Without the alarm-clock option an exact alarm is set with no show intent.
        assertNull(alarm.showIntent);
    }

    @Test
    public void negativeIntervalFallsBackToHalfHour() {
        long before = System.currentTimeMillis();
        assertNextMultiple(1800000, before, setup(true, "-60000", true));
    }

    @Test
    public void turningOffCancelsTheSignal() {
        setup(true, "60000", true);
        // The second call, with the signal off, cancels the alarm set by the first, so nothing is
        // left to peek.
        assertNull(setup(false, "60000", true));
    }
}
