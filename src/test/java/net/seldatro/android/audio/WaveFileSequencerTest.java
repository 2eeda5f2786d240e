/*
 * Writes mono 16-bit WAV clips of one constant sample to disk and queues them in a
 * WaveFileSequencer with millisecond offsets. It then plays them and collects every buffer that
 * Robolectric's AudioTrack shadow receives, so the test can check the order of the samples. Each
 * offset counts from the end of the previous clip, so the output is the first clip, then silence,
 * then the second clip.
 */
package net.seldatro.android.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WaveFileSequencerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A mono 22050 Hz clip of frames samples, all of one value. */
    private WaveFileSequencer.SequenceItem clip(short value, int frames, int offsetMs) throws Exception {
        // The clip goes through WavWriter and is read back whole into a ByteStream, so the
        // sequencer gets a complete WAV with its header.
        WaveFormat format = new WaveFormat();
        format.setFormatTag(1);
        format.setChannels(1);
        format.setSampleRate(22050);
        format.setBitsPerSample(16);
        format.setBlockAlign(2);
        format.setByteRate(44100);
        // Two bytes per mono 16-bit frame, little-endian as WAV stores them.
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort(value);
        File file = folder.newFile();
        WavWriter writer = new WavWriter(file, format);
        writer.write(pcm.array(), 0, frames * 2);
        writer.close();

        WaveFileSequencer.SequenceItem item = new WaveFileSequencer.SequenceItem();
        item.source = new ByteStream(Files.readAllBytes(file.toPath()));
        item.offsetMs = offsetMs;
        return item;
    }

    /** The second clip starts the asked gap after the first ends; the gap is silent. */
    @Test
    public void placesSecondClipAfterGap() throws Exception {
        WaveFileSequencer sequencer = new WaveFileSequencer();
        sequencer.addItem(clip((short) 1000, 100, 0));
        sequencer.addItem(clip((short) 2000, 50, 10)); // 10 ms = 220 frames
        sequencer.prepare();
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The shadow reports each buffer the AudioTrack writes, so the collected bytes are the
        // whole played stream.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            sequencer.play();
        } finally {
            // The listener is static in the shadow, so it is removed in finally to keep it out of
            // other tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        ShortBuffer out = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // 100 frames of the first clip, 220 of silence and 50 of the second make 370 samples.
        assertEquals(100 + 220 + 50, out.remaining());
        for (int i = 0; i < out.remaining(); i++) {
            // Frames 0 to 99 carry 1000, frames 100 to 319 are silent, and frame 320 onward
            // carries 2000.
            assertEquals("frame " + i, i < 100 ? 1000 : i < 320 ? 0 : 2000, out.get(i));
        }
    }
}
