/*
 * Opens the quiet-period screen from the time-signal settings and sets one period's span to
 * 22:00–06:30 in its dialog. It then turns that period's switch on and checks the effect through
 * AppPrefs.isTimeSuppressed. The span alone quiets nothing; only with the switch on do times
 * inside it count as suppressed.
 */
package net.seldatro.android.voiceclock.fragment;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TimePicker;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: a quiet period's switch and time span are saved and keep the time signal quiet. */
@RunWith(RobolectricTestRunner.class)
public class TimeSignalSuppressionPrefFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Sets hour and minute on the picker of that id inside the span dialog.
     */
    private static void set(AlertDialog dialog, int picker, int hour, int minute) {
        TimePicker time = dialog.findViewById(picker);
        time.setHour(hour);
        time.setMinute(minute);
    }

    @Test
    public void periodSwitchAndSpanAreSaved() {
        AppCompatActivity activity = open(R.id.time_signal);
        tap(activity, R.id.suppression_time);
        // Two back-stack entries: the time-signal screen opened from the main menu, and the
        // quiet-period screen on top of it.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        tap(activity, R.id.time2);
        AlertDialog span = dialog();
        set(span, R.id.preference_time_start, 22, 0);
        set(span, R.id.preference_time_end, 6, 30);
        press(span, DialogInterface.BUTTON_POSITIVE);
        // The span is saved but not enabled, so 23:15 is inside it and still not suppressed.
        assertFalse(AppPrefs.isTimeSuppressed(app, 23, 15));

        tap(activity, R.id.enable2);
        assertTrue(AppPrefs.isTimeSuppressed(app, 23, 15));
        // The span crosses midnight: 23:15 and 06:00 fall inside it, while 07:00 lies after its
        // 06:30 end.
        assertTrue(AppPrefs.isTimeSuppressed(app, 6, 0));
        assertFalse(AppPrefs.isTimeSuppressed(app, 7, 0));

        // The screen's own back view pops one entry, which returns to the time-signal settings
        // rather than the main menu.
        tap(activity, R.id.back);
        assertEquals(TimeSignalPrefFragment.class,
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }
}
