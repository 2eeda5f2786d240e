/*
 * Drives a VoiceClockPlayer under Robolectric and compares the PCM it writes, byte for byte, with
 * SpokenPcm.of. `player` stores the reading mode and hooks a listener that releases the ended or
 * failed latch. `speak` waits on ended before reading the recording, because playback finishes off
 * the test thread. The repeat, stop and player-version tests check callbacks rather than, or as
 * well as, bytes.
 */
package net.seldatro.android.voiceclock.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import net.seldatro.android.voiceclock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Reading modes: which clips the sequencer writes, in which order, after which gaps. */
@RunWith(RobolectricTestRunner.class)
public class VoiceClockPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SpokenPcm.Recorder pcm = new SpokenPcm.Recorder();
    /**
     * One-shot latches, fresh for each test because JUnit builds a new instance per test, so only
     * the first onEnd or onError counts.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private final CountDownLatch failed = new CountDownLatch(1);

    private VoiceClockPlayer player(int mode, int prefix) {
        // commit writes synchronously, so the mode is stored before the player is created and
        // asked to play.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_key_clock_reading_mode), mode).commit();
        VoiceClockPlayer player = new VoiceClockPlayer(context, 3);
        player.setPrefixSoundId(prefix);
        player.setListener(new VoiceClockPlayer.TonePlayerListener() {
            public void onError(VoiceClockPlayer p) {
                failed.countDown();
            }

            public void onContinue(VoiceClockPlayer p) {
            }

            public void onEnd(VoiceClockPlayer p) {
                ended.countDown();
            }
        });
        return player;
    }

    private byte[] speak(int mode, int prefix, int hour, int minute) throws Exception {
        assertTrue(player(mode, prefix).playTime(hour, minute));
        // Waits up to ten seconds, and the recording is read only after onEnd, when the whole
        // reading should have been written.
        assertTrue("no end", ended.await(10, TimeUnit.SECONDS));
        return pcm.toByteArray();
    }

    @Test
    public void twentyFourHourReadsHourTensOnes() throws Exception {
        assertArrayEquals(SpokenPcm.of(context, "hc14", 0, "mc3", 50, "mn7", 0), speak(2, 0, 14, 37));
    }

    @Test
    public void twelveHourFoldsHourAndReadsWholeTens() throws Exception {
        // Mode 0 folds hour 0 to 12 and reads minute 20 as the whole ten mt2.
        assertArrayEquals(SpokenPcm.of(context, "hc12", 0, "mt2", 50), speak(0, 0, 0, 20));
    }

    @Test
    public void twelveHourFullHourIsHourName() throws Exception {
        assertArrayEquals(SpokenPcm.of(context, "hn7", 0), speak(0, 0, 19, 0));
    }

    @Test
    public void amPmLeadsWithMarker() throws Exception {
        // Mode 1 puts pm first, folds 19 to 7, and gives the hour clip a 100 ms gap instead of
        // none.
        assertArrayEquals(SpokenPcm.of(context, "pm", 0, "hc7", 100, "mn5", 50), speak(1, 0, 19, 5));
    }

    @Test
    public void amPmNoonIsPmZero() throws Exception {
        assertArrayEquals(SpokenPcm.of(context, "pm", 0, "hn0", 100), speak(1, 0, 12, 0));
    }

    @Test
    public void prefixSoundComesFirst() throws Exception {
        // The prefix is passed as a raw resource id, and its clip plays before the reading with no
        // gap.
        assertArrayEquals(SpokenPcm.of(context, "notice2", 0, "hn7", 0), speak(2, R.raw.notice2, 7, 0));
    }

    /** A loop ends when repeat is turned off while it plays. */
    @Test
    public void repeatOffEndsRunningLoop() throws Exception {
        VoiceClockPlayer player = player(2, 0);
        player.setRepeat(true);
        assertTrue(player.playTime(7, 0));
        // Polls for up to 500 × 10 ms = 5 s until the first bytes arrive, so repeat is switched
        // off while the first pass plays. The single expected hn7 shows the loop stops after that
        // pass.
        for (int i = 0; i < 500 && pcm.size() == 0; i++) {
            Thread.sleep(10);
        }
        player.setRepeat(false);
        assertTrue("loop goes on", ended.await(10, TimeUnit.SECONDS));
        assertArrayEquals(SpokenPcm.of(context, "hn7", 0), pcm.toByteArray());
    }

    /** A stopped playback sends no callback; the next request plays all the same. */
    @Test
    public void playsAgainAfterStop() throws Exception {
        VoiceClockPlayer player = player(2, 0);
        player.setRepeat(true);
        assertTrue(player.playTime(7, 0));
        // stop sends no onEnd, so only the second request, for 8:00, can release the ended latch.
        player.stop();
        player.setRepeat(false);
        assertTrue(player.playTime(8, 0));
        assertTrue("no end", ended.await(10, TimeUnit.SECONDS));
    }

    /** The standard player cannot load the clips here (the host's MediaPlayer knows none). */
    @Test
    public void standardPlayerReportsClipItCannotLoad() throws Exception {
        VoiceClockPlayer player = player(2, 0);
        // Written after the player is created; the expected onError relies on playTime using this
        // stored version.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_key_player_version), 0).commit();
        assertTrue(player.playTime(7, 0));
        assertTrue("no error", failed.await(10, TimeUnit.SECONDS));
        // A failed playback must not block the next request, so playTime still returns true.
        assertTrue(player.playTime(7, 0));
    }
}
