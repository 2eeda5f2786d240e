/*
 * Checks with Robolectric that MainScreen, on start, sends ControllerService the ActivityIsActive
 * start command and lays its content frame below the tool bar. It also checks that each main-menu
 * entry puts its own fragment on the back stack and hides the top views. The loop walks the entry
 * ids and expected fragment classes in step. Each pass ends with Back, so the next pass again
 * finds MainFragment in the content frame with the top views visible.
 */
package net.seldatro.android.voiceclock.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.k.ControllerService;
import net.seldatro.android.voiceclock.k.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the main menu opens each screen on the back stack, and Back returns to it. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * Drains the main looper before the lookup so that pending fragment commits and back-stack
     * pops have run. Without the idle, the lookup could still return the fragment shown before the
     * last click or Back.
     */
    static Fragment shown(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturns() {
        AppCompatActivity activity = Robolectric.setupActivity(MainScreen.class);
        // Only the first started service is read, so the activity-active command must be the first
        // service MainScreen starts during setup.
        Intent active = shadowOf(activity).getNextStartedService();
        assertEquals(activity.getPackageName() + ".action.ActivityIsActive", active.getAction());
        assertEquals(ControllerService.class.getName(), active.getComponent().getClassName());
        int[] bar = new int[2];
        int[] menu = new int[2];
        activity.findViewById(R.id.tool_bar).getLocationInWindow(bar);
        activity.findViewById(R.id.content_frame).getLocationInWindow(menu);
        // Compares window y positions: the tool bar's bottom (its top plus its height) must not
        // overlap the content frame's top. For example, a bar at 24 with height 56 needs the frame
        // at 80 or lower.
        assertTrue(bar[1] + activity.findViewById(R.id.tool_bar).getHeight() <= menu[1]);

        // The two arrays are paired by index, so an entry added to one must go at the same
        // position in the other.
        int[] entries = {R.id.time_signal, R.id.alarm, R.id.pref, R.id.about, R.id.usage};
        Class<?>[] screens = {TimeSignalPrefFragment.class, AlarmListFragment.class,
                GeneralPreferenceFragment.class, AboutFragment.class, HowToUseFragment.class};
        for (int i = 0; i < entries.length; i++) {
            View entry = shown(activity).getView().findViewById(entries[i]);
            assertEquals(View.VISIBLE, entry.getVisibility());
            entry.performClick();
            assertEquals(screens[i], shown(activity).getClass());
            // Exactly one back-stack entry shows the screen was added on top of the menu. This
            // holds on every pass only because Back pops it again below.
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(View.GONE, activity.findViewById(R.id.top_views).getVisibility());

            activity.onBackPressed();
            assertEquals(MainFragment.class, shown(activity).getClass());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.top_views).getVisibility());
        }
    }
}
