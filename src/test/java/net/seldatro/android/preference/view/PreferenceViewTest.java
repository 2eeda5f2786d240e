package net.seldatro.android.preference.view;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.k.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quiet-hours screen: rows from its layout show the stored values, follow changes, and a switch tap saves. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceViewTest {
    /** Opens the quiet-hours screen the way the user does: main menu, time signal, quiet hours. */
    public static AppCompatActivity openSuppressionScreen(String reading24, String period0) {
        AppCompatActivity activity = Robolectric.setupActivity(MainScreen.class);
        prefs(activity).edit().putInt(activity.getString(R.string.pref_key_clock_reading_mode), Integer.parseInt(reading24))
                .putString(String.format(activity.getString(R.string.pref_key_time_signal_suppression_time_format), 0), period0)
                .commit();
        tap(activity, R.id.time_signal);
        tap(activity, R.id.suppression_time);
        return activity;
    }

    public static SharedPreferences prefs(AppCompatActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void rowsShowStoredValueAndFollowTheKey() {
        AppCompatActivity activity = openSuppressionScreen("2", "22:00-06:30");
        assertEquals("22:00 - 06:30", summary(activity, R.id.time1));
        assertEquals("", summary(activity, R.id.time2));

        prefs(activity).edit().putString(((TimePeriodPreferenceView) activity.findViewById(R.id.time1)).getPreferenceKey(),
                "08:00-09:15").commit();
        idle();
        assertEquals("08:00 - 09:15", summary(activity, R.id.time1));

        // The switch saves under its own key, which is the one the time signal checks.
        assertFalse(AppPrefs.isTimeSuppressed(activity, 8, 30));
        tap(activity, R.id.enable1);
        assertTrue(((CompoundButton) activity.findViewById(R.id.enable1).findViewById(R.id.preference_switch)).isChecked());
        assertTrue(AppPrefs.isTimeSuppressed(activity, 8, 30));
        assertFalse(AppPrefs.isTimeSuppressed(activity, 9, 15));
    }

    @Test
    public void twelveHourReadingShowsAmPm() {
        AppCompatActivity activity = openSuppressionScreen("0", "22:00-06:30");
        assertEquals("10:00 PM - 6:30 AM", summary(activity, R.id.time1));
    }
}
