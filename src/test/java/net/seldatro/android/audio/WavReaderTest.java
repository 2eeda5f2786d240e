/*
 * Builds a 64-byte WAV in memory with a LIST chunk between fmt and data, and checks that WavReader
 * lands on the data chunk with its size of 4 bytes and its first byte 7.
 */
package net.seldatro.android.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavReaderTest {
    /** A chunk before the data chunk is skipped through a stream whose skip stops at its buffer's end. */
    @Test
    public void skipsChunkBeforeDataThroughShortSkips() throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(56).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
                .put("LIST".getBytes()).putInt(8).put("INFOabcd".getBytes())
                .put("data".getBytes()).putInt(4).putShort((short) 7).putShort((short) 9);
        // With a 16-byte buffer, skip can return fewer bytes than asked when the buffer runs out,
        // so the reader has to keep skipping until the 8-byte LIST body is passed.
        WavReader reader = new WavReader(new BufferedInputStream(new ByteArrayInputStream(wav.array()), 16));
        assertEquals(4, reader.getDataSize());
        // The first data byte is the low byte of the little-endian sample 7.
        assertEquals(7, reader.getStream().read());
    }
}
