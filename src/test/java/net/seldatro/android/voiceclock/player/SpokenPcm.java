/*
 * Produces the PCM the voice clock tests expect and records the PCM playback actually writes. `of`
 * walks an alternating name/gap list, writing zeroed silence and then each clip's WAV data chunk
 * from `decode`. `Recorder`, used as a JUnit rule, collects every AudioTrack write made during one
 * test, so the two byte arrays can be compared directly.
 */
package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;

import net.seldatro.android.audio.AudioConverter;
import net.seldatro.android.audio.WavReader;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** Builds the PCM the sequencer should write: each clip decoded, after its gap of silence. */
public final class SpokenPcm {
    private SpokenPcm() {
    }

    /** A rule that records the PCM every AudioTrack writes while a test runs. */
    public static class Recorder extends ByteArrayOutputStream implements TestRule, ShadowAudioTrack.OnAudioDataWrittenListener {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            // Appends each buffer in arrival order, so the recording is the plain concatenation of
            // every write from every track during the test.
            write(data, 0, data.length);
        }

        @Override
        public Statement apply(Statement test, Description description) {
            return new Statement() {
                @Override
                public void evaluate() throws Throwable {
                    ShadowAudioTrack.addAudioDataListener(Recorder.this);
                    try {
                        test.evaluate();
                    } finally {
                        // Removed in finally so that a failing test does not leave this recorder
                        // attached to later playback.
                        ShadowAudioTrack.removeAudioDataListener(Recorder.this);
                    }
                }
            };
        }
    }

    /** @param clips raw names and gaps in ms, alternating: "hc14", 0, "mc3", 50, ... */
    public static byte[] of(Context context, Object... clips) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < clips.length; i += 2) {
            // Silence is ms × 22050 / 1000 frames of two bytes, with integer division, so 50 ms
            // gives 1102 frames, or 2204 zero bytes. A gap comes before its own clip, and an
            // odd-length list fails on clips[i + 1].
            out.write(new byte[(Integer) clips[i + 1] * 22050 / 1000 * 2]);
            out.write(decode(context, (String) clips[i]));
        }
        return out.toByteArray();
    }

    static byte[] decode(Context context, String name) throws Exception {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // Every call overwrites this one cache file, which is why its data is read in full before
        // returning.
        File wav = new File(context.getCacheDir(), "expected.wav");
        AudioConverter.getInstance(context).convert(context.getResources().openRawResource(id), wav);
        WavReader reader = new WavReader(new FileInputStream(wav));
        // Sized from the data length in the WAV header, and readFully throws if the stream ends
        // sooner.
        byte[] data = new byte[reader.getDataSize()];
        new DataInputStream(reader.getStream()).readFully(data);
        reader.close();
        return data;
    }

    /** The clips of h:m in 24-hour reading, as the issue gives them (14:37: hc14, mc3, mn7). */
    public static Object[] clips24(int h, int m) {
        // A full hour is the single hour-name clip, so 14:00 gives only hn14.
        if (m == 0) {
            return new Object[]{"hn" + h, 0};
        } else if (m < 10) {
            return new Object[]{"hc" + h, 0, "mn" + m, 50};
        } else if (m % 10 == 0) {
            return new Object[]{"hc" + h, 0, "mt" + m / 10, 50};
        }
        // Minutes that are two digits and not a whole ten, so 9:58 gives hc9, then mc5 after 50
        // ms, then mn8 with no gap.
        return new Object[]{"hc" + h, 0, "mc" + m / 10, 50, "mn" + m % 10, 0};
    }
}
