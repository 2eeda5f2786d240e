/*
 * Exercises AlarmController.snoozeOrStopRingAlarms on alarm 0, which is saved through AppPrefs
 * with a start time set back by a number of minutes and then marked ringing. Each test reads back
 * the alarm's state and its enabled flag: state 1 is what the setup writes for ringing, and the
 * assertions expect 2 after a snooze and 0 after a stop. Whether a stopped alarm stays on depends
 * on its repeat type, with 0 turning off and 1 staying on.
 */
package net.seldatro.android.voiceclock.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Stopping a ringing alarm: snooze while its window is open, else stop; one-time alarms turn off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Alarm 0, started minutesAgo (snooze every 1 min, 5 times), ringing. */
    private void ringing(int minutesAgo, int repeatType, boolean snooze) {
        // Now minus minutesAgo gives the start time; only its hour and minute are saved, so
        // seconds are dropped.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -minutesAgo);
        NextAlarmTime alarm = new NextAlarmTime();
        alarm.alarmEnabled = true;
        alarm.hour = start.get(Calendar.HOUR_OF_DAY);
        alarm.minute = start.get(Calendar.MINUTE);
        alarm.repeatType = repeatType;
        alarm.snoozeEnabled = snooze;
        AppPrefs.saveAlarmItem(context, alarm);
        // State 1 marks the alarm as ringing; the test then checks that it moves to 2 when snoozed
        // or to 0 when stopped.
        AppPrefs.setAlarmState(context, 0, 1);
    }

    private void assertAlarm(int state, boolean enabled) {
        assertEquals(state, AppPrefs.getAlarmState(context, 0));
        assertEquals(enabled, AppPrefs.isAlarmEnabled(context, 0));
    }

    @Test
    public void snoozesWhileWindowIsOpen() {
        ringing(0, 0, true);
        // With null ids and stopAll false, the controller decides on its own, and a ringing alarm
        // inside its window snoozes.
        AlarmController.snoozeOrStopRingAlarms(context, null, false);
        assertAlarm(2, true);
    }

    @Test
    public void stopAllStopsAndTurnsOneTimeAlarmOff() {
        ringing(0, 0, true);
        AlarmController.snoozeOrStopRingAlarms(context, new int[]{0}, true);
        assertAlarm(0, false);
    }

    @Test
    public void stopsAfterLastSnoozeSlot() {
        // Ten minutes back is past the last of five one-minute snoozes, so the alarm stops and the
        // one-time alarm turns off.
        ringing(10, 0, true);
        AlarmController.snoozeOrStopRingAlarms(context, null, false);
        assertAlarm(0, false);
    }

    @Test
    public void repeatingAlarmStaysOnWhenStopped() {
        ringing(0, 1, false);
        // With snooze off and repeat type 1, the alarm stops at once but stays enabled.
        AlarmController.snoozeOrStopRingAlarms(context, null, false);
        assertAlarm(0, true);
    }

    @Test
    public void withoutStopAllOnlyRingingAlarmsChange() {
        ringing(0, 0, true);
        // State 2 is the snoozing state, which stopAll false leaves unchanged even though the id
        // is passed.
        AppPrefs.setAlarmState(context, 0, 2);
        AlarmController.snoozeOrStopRingAlarms(context, new int[]{0}, false);
        assertAlarm(2, true);
    }
}
