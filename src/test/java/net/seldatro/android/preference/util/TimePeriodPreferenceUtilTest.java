/*
 * Stores each period under the key "p" in the default SharedPreferences and asks isInPeriod about
 * a list of hour and minute pairs. The answers become a string of y and n, so a whole row of cases
 * fits in one assertion.
 */
package net.seldatro.android.preference.util;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** isInPeriod: start inclusive, end exclusive, across midnight; no or bad value is never inside. */
@RunWith(RobolectricTestRunner.class)
public class TimePeriodPreferenceUtilTest {
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private String inside(String period, int... hourMinutes) {
        prefs.edit().putString("p", period).commit();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < hourMinutes.length; i += 2) {
            // The pairs are read two at a time: hourMinutes[i] is the hour and hourMinutes[i + 1]
            // the minute.
            result.append(TimePeriodPreferenceUtil.isInPeriod(prefs, "p", hourMinutes[i], hourMinutes[i + 1]) ? 'y' : 'n');
        }
        return result.toString();
    }

    @Test
    public void edgesAndMidnight() {
        // 21:59, 22:00, 23:59, 0:00, 6:29, 6:30, 12:00
        int[] times = {21, 59, 22, 0, 23, 59, 0, 0, 6, 29, 6, 30, 12, 0};
        assertEquals("nyyyynn", inside("22:00-06:30", times));
        // The reversed period answers the opposite of the one crossing midnight at every probe.
        assertEquals("ynnnnyy", inside("06:30-22:00", times));
        // An equal start and end make an empty period, not a whole day.
        assertEquals("nnnnnnn", inside("08:00-08:00", times));
        assertEquals("n", inside("bad", 8, 0));
        assertEquals(false, TimePeriodPreferenceUtil.isInPeriod(prefs, "missing", 8, 0));
    }
}
