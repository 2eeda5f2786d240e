/*
 * Opens the quiet-hours screen from the main screen after storing a reading mode and a first
 * period, then reads the row summaries. The helpers openSuppressionScreen and prefs are shared
 * with PreferenceEditorTest. Reading mode 2 gives 24-hour summaries and mode 0 gives AM/PM ones.
 */
package net.seldatro.android.preference.view;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.k.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quiet-hours screen: rows from its layout show the stored values and follow changes. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceViewTest {
    /** Opens the quiet-hours screen the way the user does: main menu, time signal, quiet hours. */
    public static AppCompatActivity openSuppressionScreen(String reading24, String period0) {
        AppCompatActivity activity = Robolectric.setupActivity(MainScreen.class);
        // The preferences are written before the taps so that the screen reads them when it opens;
        // the period key fills index 0 into its format string.
        prefs(activity).edit().putInt(activity.getString(R.string.pref_key_clock_reading_mode), Integer.parseInt(reading24))
                .putString(String.format(activity.getString(R.string.pref_key_time_signal_suppression_time_format), 0), period0)
                .commit();
        // The path through the menus: the time signal row, then the quiet-hours row.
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
        // The second row has no stored period, so its summary is empty.
        assertEquals("", summary(activity, R.id.time2));

        // Writing under the row's own key changes its summary once the looper has idled, without
        // reopening the screen.
        prefs(activity).edit().putString(((TimePeriodPreferenceView) activity.findViewById(R.id.time1)).getPreferenceKey(),
                "08:00-09:15").commit();
        idle();
        assertEquals("08:00 - 09:15", summary(activity, R.id.time1));
    }

    @Test
    public void twelveHourReadingShowsAmPm() {
        AppCompatActivity activity = openSuppressionScreen("0", "22:00-06:30");
        assertEquals("10:00 PM - 6:30 AM", summary(activity, R.id.time1));
    }
}
