/*
 * Tests the sound-test screen, reached from the main menu's preferences entry. Play speaks the
 * picker's time, the current-time button fills the picker, and a silent ring volume shows a dialog
 * and plays nothing. SpokenPcm.Recorder collects the audio the player writes. The tests compare it
 * byte for byte with the PCM that SpokenPcm builds from the expected clips.
 */
package net.seldatro.android.voiceclock.fragment;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TimePicker;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.player.SpokenPcm;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** J7: the sound test speaks the time set in its picker. */
@RunWith(RobolectricTestRunner.class)
public class SoundTestFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final SpokenPcm.Recorder pcm = new SpokenPcm.Recorder();
    private AppCompatActivity activity;
    private TimePicker picker;

    @Before
    public void setUp() {
        // Reading mode 2 and the notice sound off are stored before the screen opens. With the
        // notice sound off, the expected PCM holds only the clips listed by clips24.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.pref_key_clock_reading_mode), 2)
                .putBoolean(app.getString(R.string.pref_key_notice_sound), false).commit();
        activity = open(R.id.pref);
        tap(activity, R.id.sound_test);
        picker = activity.findViewById(R.id.time_picker);
    }

    @Test
    public void playSpeaksThePickerTime() throws Exception {
        // A ring volume above zero keeps playback from being treated as silent. Without this line,
        // Robolectric's default of 0 gives the dialog case tested below.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        picker.setHour(14);
        picker.setMinute(37);
        tap(activity, R.id.play);
        byte[] expected = SpokenPcm.of(app, SpokenPcm.clips24(14, 37));
        // Playback runs on another thread, so this polls every 20 ms for up to 500 rounds (10 s)
        // until enough bytes have arrived. The extra 200 ms lets any surplus audio land too, so
        // the exact check also catches output longer than expected.
        for (int i = 0; i < 500 && pcm.size() < expected.length; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertArrayEquals(expected, pcm.toByteArray());
    }

    @Test
    public void currentTimeFillsThePicker() {
        tap(activity, R.id.current_time);
        Calendar now = Calendar.getInstance();
        // getHour and getMinute return Integer, so the casts unbox them to compare with Calendar's
        // int fields.
        assertEquals(now.get(Calendar.HOUR_OF_DAY), (int) picker.getHour());
        assertEquals(now.get(Calendar.MINUTE), (int) picker.getMinute());
    }

    /** Robolectric's ring volume is 0: with auto-silent on, a dialog shows instead of sound. */
    @Test
    public void silentDeviceShowsDialogInstead() throws Exception {
        tap(activity, R.id.play);
        assertEquals(app.getString(R.string.is_silent_mode_toast_message),
                message(dialog()));
        // Waits so that any sound started in the background would have reached the recorder before
        // checking that it stayed empty.
        Thread.sleep(300);
        assertEquals(0, pcm.size());
    }
}
