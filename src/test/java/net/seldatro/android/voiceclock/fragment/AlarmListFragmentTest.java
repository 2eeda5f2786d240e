/*
 * Opens the main screen with alarm index 1 saved as a weekly alarm, taps the alarm button to show
 * the list, and then works through the rows and their popup menus. The helpers find the popup's
 * ListView inside the latest popup window, read its item titles and click its items, idling the
 * main looper after each tap so the menu and list redraw before the next check. The tests cover
 * the row texts, turning an alarm on, moving rows, a menu entry that follows the ringing state,
 * the volume bar, and a sound-test player being released when the list is left.
 */
package net.seldatro.android.voiceclock.fragment;

import static net.seldatro.android.voiceclock.fragment.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.k.ControllerService;
import net.seldatro.android.voiceclock.k.MainScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J4: the alarm list shows twenty alarms, and each row's menu acts on its alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListFragmentTest {
    private AppCompatActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        NextAlarmTime alarm = new NextAlarmTime();
        alarm.index = 1;
        alarm.label = "Wake";
        alarm.hour = 7;
        alarm.minute = 30;
        alarm.repeatType = 2;
        // dayOfWeek 7 together with repeatDays 1 and 3 is what the row shows as "Mon, Wed".
        alarm.dayOfWeek = 7;
        alarm.repeatDays[1] = alarm.repeatDays[3] = true;
        AppPrefs.saveAlarmItem(RuntimeEnvironment.getApplication(), alarm);
        activity = Robolectric.setupActivity(MainScreen.class);
        // The tap replaces the shown fragment, so the list is taken from the fragment shown after
        // it.
        MainFragmentTest.shown(activity).getView().findViewById(R.id.alarm).performClick();
        list = MainFragmentTest.shown(activity).getView().findViewById(R.id.list);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row's menu button and returns the list of the popup menu. */
    private ListView menu(int row) {
        // getChildAt works by position because all rows of the unscrolled list are laid out from
        // the top.
        list.getChildAt(row).findViewById(R.id.menu).performClick();
        idle();
        // The popup's content is searched for its ListView, since the list is nested inside the
        // window's view tree.
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    private static void pick(ListView menu, int item) {
        shadowOf(menu).performItemClick(item);
        idle();
    }

    private static ListView find(View v) {
        // Depth-first search that returns the first ListView found, or null if the tree holds
        // none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) titles.add(menu.getAdapter().getItem(i).toString());
        return titles;
    }

    @Test
    public void rowsShowAlarmsAndMenuTurnsOneOn() {
        assertEquals(20, list.getCount());
        View second = list.getChildAt(1);
        // Alarm index 1 is shown as id 2, so the displayed id is the index plus one.
        assertEquals("2", text(second, R.id.id));
        assertEquals("Wake", text(second, R.id.title));
        assertEquals("7:30 AM Weekly (Mon, Wed)", text(second, R.id.summary));
        // An alarm with no label shows the default title "Alarm".
        assertEquals("Alarm", text(list.getChildAt(0), R.id.title));

        ListView menu = menu(1);
        // A row that is neither first nor last offers both moves.
        assertEquals(List.of("Turn on", "Move up", "Move down"), titles(menu));
        pick(menu, 0);
        assertTrue(AppPrefs.isAlarmEnabled(activity, 1));
        // The id view's enabled state follows the alarm's on flag.
        assertTrue(list.getChildAt(1).findViewById(R.id.id).isEnabled());

        SeekBar volume = MainFragmentTest.shown(activity).getView().findViewById(R.id.volume);
        // The bar writes straight to the alarm stream, so progress 2 becomes stream volume 2.
        volume.setProgress(2);
        assertEquals(2, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void menuMovesRowsAndOffersSnoozeOnlyWhileRinging() {
        // Item 1 is Move up, which puts the Wake alarm at the top row.
        pick(menu(1), 1);
        assertEquals("Wake", text(list.getChildAt(0), R.id.title));
        // At the top the Move up entry is left out.
        assertEquals(List.of("Turn on", "Move down"), titles(menu(0)));

        // The moved row still belongs to alarm index 1, so its state is set on index 1 and the
        // stop intent carries 1.
        AppPrefs.setAlarmState(activity, 1, 1);
        ListView menu = menu(0);
        assertEquals("Snooze", titles(menu).get(2));
        pick(menu, 2);
        Intent stop = shadowOf(activity).getNextStartedService();
        while (!stop.getAction().endsWith(".StopAlarm")) stop = shadowOf(activity).getNextStartedService();
        assertEquals(ControllerService.class.getName(), stop.getComponent().getClassName());
        assertEquals(1, stop.getIntArrayExtra("AlarmId")[0]);

        // State 2, snoozing, turns the third entry into Stop snooze.
        AppPrefs.setAlarmState(activity, 1, 2);
        assertEquals("Stop snooze", titles(menu(0)).get(2));
    }

    @Test
    public void soundTestIsReleasedWhenTheListIsLeft() {
        // Every source reports a 2500 ms duration, so the sound test can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        Fragment shown = MainFragmentTest.shown(activity);
        shown.getView().findViewById(R.id.sound_test).performClick();
        // The player is read from the fragment's private "player" field.
        MediaPlayer player = ReflectionHelpers.getField(shown, "player");
        assertTrue(player.isPlaying());
        activity.onBackPressed();
        idle();
        // END is the state after release(), so leaving the list must release the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
