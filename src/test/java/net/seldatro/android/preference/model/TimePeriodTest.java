/*
 * Round-trips a TimeValue and a TimePeriod through their text form. It then loops over bad inputs
 * and expects IllegalArgumentException from each parse, with fail(text) naming any input that got
 * through.
 */
package net.seldatro.android.preference.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The stored text of TimeValue and TimePeriod: what toString writes, parse reads back; bad text throws. */
public class TimePeriodTest {
    @Test
    public void textRoundTrips() {
        TimeValue time = new TimeValue();
        time.setHour(7);
        time.setMinute(5);
        assertEquals("07:05", time.toString());
        TimeValue back = TimeValue.parse(time.toString());
        assertEquals(7, back.getHour());
        assertEquals(5, back.getMinute());
        // The spaces are trimmed and the single digits padded when the value is written back.
        assertEquals("07:05", TimeValue.parse(" 7:5 ").toString());

        TimePeriod period = TimePeriod.parse("22:00-6:30");
        assertEquals("22:00-06:30", period.toString());
        assertEquals("22:00-06:30", TimePeriod.parse(period.toString()).toString());
    }

    @Test
    public void badTextThrows() {
        // The hour must be 0 to 23 and the minute 0 to 59, with exactly one colon between numbers.
        for (String text : new String[]{null, "", "7", "24:00", "12:60", "-1:00", "a:b", "1:2:3"}) {
            try {
                TimeValue.parse(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A period must be exactly two valid times joined by one dash.
        for (String text : new String[]{null, "", "22:00", "22:00-", "22:00-06:00-07:00", "22:00-25:00"}) {
            try {
                TimePeriod.parse(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
