/*
 * Opens the general settings screen and drives its rows and dialogs, checking the values saved in
 * the default SharedPreferences and the summaries shown. The audio listener records the usage
 * attribute of each AudioTrack that receives data, from whichever thread plays the sample, so the
 * list is guarded by its own lock and the listener is removed after every test. Leaving the screen
 * is expected to start an UpdateWidgets service command, and the voice-delay range depends on the
 * chosen player version.
 */
package net.seldatro.android.voiceclock.fragment;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.NumberPicker;

import net.seldatro.android.voiceclock.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/** J6: general settings are saved from their rows and dialogs; leaving updates the widgets. */
@RunWith(RobolectricTestRunner.class)
public class GeneralPreferenceFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final List<Integer> usages = new ArrayList<>();
    /**
     * Runs on the thread that writes the audio, hence the lock shared with the reading test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> {
        synchronized (usages) {
            usages.add(track.getAudioAttributes().getUsage());
        }
    };

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(audio);
    }

    @Test
    public void listDialogPlaysSampleWithoutClosingAndSavesTheChoice() throws Exception {
        ShadowAudioTrack.addAudioDataListener(audio);
        // Robolectric's ring volume is 0, which the app takes for silent mode.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        AppCompatActivity activity = open(R.id.pref);
        tap(activity, R.id.clock_stream_type);
        // Item 2 is the stream that is later saved as 2 and shown as "Notification".
        AlertDialog list = pick(2);
        // The neutral button plays a sample and leaves the dialog open.
        press(list, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(list.isShowing());
        // Waits up to 500 × 20 ms = 10 seconds for the playback thread to write its first data.
        for (int i = 0; i < 500 && usages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        synchronized (usages) {
            // The sample plays with the usage of the highlighted stream, before anything is saved.
            assertEquals(AudioAttributes.USAGE_NOTIFICATION_EVENT, (int) usages.get(0));
        }
        press(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, prefs.getInt(app.getString(R.string.pref_key_clock_stream_type), 0));
        assertEquals("Notification", summary(activity, R.id.clock_stream_type));

        activity.onBackPressed();
        idle();
        Intent update;
        // Skips other service commands until the widget update; WidgetClass 0 is the value this
        // screen sends.
        do {
            update = shadowOf(app).getNextStartedService();
        } while (!update.getAction().endsWith(".action.UpdateWidgets"));
        assertEquals(0, update.getIntExtra("WidgetClass", -1));
    }

    @Test
    public void chimeDialogSelectsTheStoredValueAndNoneTurnsTheChimeOff() {
        prefs.edit().putString(app.getString(R.string.pref_key_notice_sound_type), "1").commit();
        AppCompatActivity activity = open(R.id.pref);
        tap(activity, R.id.notice_sound_type);
        // The stored "1" is parsed back into the checked position of the list.
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        choose(0);
        // Choosing item 0, None, writes two keys: the sound type and the separate on/off flag.
        assertEquals("", prefs.getString(app.getString(R.string.pref_key_notice_sound_type), null));
        assertFalse(prefs.getBoolean(app.getString(R.string.pref_key_notice_sound), true));
        assertEquals("None", summary(activity, R.id.notice_sound_type));
    }

    @Test
    public void voiceDelayRangeFollowsThePlayerVersion() {
        AppCompatActivity activity = open(R.id.pref);
        tap(activity, R.id.voice_delay);
        AlertDialog delay = dialog();
        NumberPicker picker = delay.findViewById(R.id.dialog_number_picker);
        // The highest displayed value is "200" and position 0 saves -200, so this player version's
        // range is -200 to 200 ms.
        assertEquals("200", picker.getDisplayedValues()[picker.getMaxValue()]);
        picker.setValue(0);
        press(delay, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-200, prefs.getInt(app.getString(R.string.pref_key_voice_delay_2), 0));
        assertEquals("-200 ms", summary(activity, R.id.voice_delay));

        tap(activity, R.id.player_version);
        // Choosing player version 0 resets the delay to 0 ms and moves its range to 0 to 1000 ms.
        choose(0);
        assertEquals("0 ms", summary(activity, R.id.voice_delay));
        tap(activity, R.id.voice_delay);
        picker = dialog().findViewById(R.id.dialog_number_picker);
        assertEquals("0", picker.getDisplayedValues()[0]);
        assertEquals("1000", picker.getDisplayedValues()[picker.getMaxValue()]);
    }
}
