/*
 * Checks TimeFormatter.formatTime in both forms. Twelve-hour text shows hour 0 as 12 AM and hour
 * 12 as 12 PM with no zero padding, while twenty-four-hour text pads the hour to two digits.
 */
package net.seldatro.android.device;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void twelveHourFormShowsMidnightAndNoonAsTwelve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("12:05 AM", TimeFormatter.formatTime(context, 0, 5, false));
        assertEquals("11:59 AM", TimeFormatter.formatTime(context, 11, 59, false));
        assertEquals("12:00 PM", TimeFormatter.formatTime(context, 12, 0, false));
        // Hour 13 shows as 1 PM: hours past 12 lose 12.
        assertEquals("1:07 PM", TimeFormatter.formatTime(context, 13, 7, false));
    }

    @Test
    public void twentyFourHourForm() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("00:05", TimeFormatter.formatTime(context, 0, 5, true));
        assertEquals("13:07", TimeFormatter.formatTime(context, 13, 7, true));
    }
}
