/*
 * Converts a bundled Ogg clip into a cache file with AudioConverter, then reads it back with
 * WavReader to check the header fields, the frame count and the loudness of the samples. The frame
 * count is the data size over two bytes, one mono 16-bit frame each, and the peak check decodes
 * each little-endian byte pair by hand.
 */
package net.seldatro.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.seldatro.android.voiceclock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {
    /** A bundled Ogg clip becomes the 16-bit PCM WAV the sequencer reads. */
    @Test
    public void bundledClipBecomesPcmWav() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File wav = new File(context.getCacheDir(), "notice1.wav");
        AudioConverter.getInstance(context).convert(context.getResources().openRawResource(R.raw.notice1), wav);

        WavReader reader = new WavReader(new FileInputStream(wav));
        WaveFormat format = reader.getFormat();
        assertEquals(1, format.getChannels());
        assertEquals(22050, format.getSampleRate());
        assertEquals(16, format.getBitsPerSample());
        // notice1 is a 0.4 s tone (8820 frames); the decoder may pad up to one Vorbis block.
        int frames = reader.getDataSize() / 2;
        assertTrue("frames " + frames, frames >= 8820 && frames < 8820 + 1024);

        // Little-endian samples of a half-scale tone: silence or swapped bytes fail here.
        byte[] data = new byte[reader.getDataSize()];
        new DataInputStream(reader.getStream()).readFully(data);
        reader.close();
        int peak = 0;
        for (int i = 0; i < data.length; i += 2) {
            // The low byte is masked to 0 to 255, the high byte keeps its sign through the shift,
            // and the short cast folds the result into a signed sample; for example bytes 0x10,
            // 0x27 give 10000.
            peak = Math.max(peak, Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))));
        }
        // A half-scale tone peaks near 16384, so the window of 10000 to 25000 rejects both silence
        // and byte-swapped data.
        assertTrue("peak " + peak, peak > 10000 && peak < 25000);
    }
}
