/*
 * Decodes an Ogg Vorbis input stream into a 16-bit PCM WAV file. convert wraps the input in a
 * buffered Ogg reader, takes the first Vorbis logical stream that findVorbisStream finds, and
 * builds the WAV format from that stream's identification header. It then reads decoded PCM in
 * chunks, swaps each 16-bit sample from big-endian to little-endian, and passes each chunk to a
 * WavWriter. Nested finally blocks close the writer first and then the Ogg reader, and any failure
 * while closing is only logged.
 */
package net.seldatro.android.audio;

import de.jarnbjo.vorbis.VorbisStream;
import net.seldatro.android.device.AppLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VorbisToWavConverter extends AudioConverter {
    /**
     * Oggストリームから Vorbis の論理ストリームを探し、その読み取りオブジェクトを生成します。
     *
     * @param oggReader Oggストリームの読み取りオブジェクト
     * @return 生成した読み取りオブジェクト。Vorbisストリームが見つからない場合は null
     */
    private static VorbisStream findVorbisStream(final de.jarnbjo.ogg.PhysicalOggStream oggReader) throws IOException {
        // Only the first logical stream whose getFormat() equals the Vorbis MIME string is used. Any later
        // ones are ignored.
        for (de.jarnbjo.ogg.LogicalOggStream logicalStream : (java.util.Collection<de.jarnbjo.ogg.LogicalOggStream>) oggReader.getLogicalStreams()) {
            if (de.jarnbjo.ogg.LogicalOggStream.FORMAT_VORBIS.equals(logicalStream.getFormat())) {
                return new VorbisStream(logicalStream);
            }
        }
        // A null result makes convert throw WavConvertException before any WavWriter is created.
        return null;
    }

    @Override
    public void convert(InputStream stream, File writeFile) throws IOException {
        AppLog.verbose("Vorbis2WavCnvJOgg", "convert: start");

        de.jarnbjo.ogg.PhysicalOggStream oggReader = new de.jarnbjo.ogg.BasicStream(new BufferedInputStream(stream));
        try {
            VorbisStream vorbisReader = findVorbisStream(oggReader);
            if (vorbisReader == null) {
                throw new WavConvertException("Vorbis audio stream not found");
            }
            de.jarnbjo.vorbis.IdentificationHeader oggInfo = vorbisReader.getIdentificationHeader();
            // Only mono and stereo pass this check; the header fields below assume two bytes per
            // sample per channel.
            if (oggInfo.getChannels() > 2) throw new WavConvertException("Multi channel audio is not supported");

            // 出力するWAVのフォーマット (16bit PCM)
            WaveFormat format = new WaveFormat();
            format.setFormatTag(1);
            format.setBitsPerSample(16);
            format.setChannels(oggInfo.getChannels());
            format.setBlockAlign(format.getChannels() * 2);
            format.setSampleRate(oggInfo.getSampleRate());
            // Worked example: stereo at 44100 Hz gives blockAlign 2 * 2 = 4 and byteRate 44100 * 4
            // = 176400.
            format.setByteRate(format.getSampleRate() * format.getBlockAlign());

            byte[] buffer = new byte[256*1024];
            // This buffer has the same capacity as buffer, so one full read of swapped samples
            // always fits. The clear() below rewinds it for the next chunk; without it putShort
            // would overflow once the first full chunk is in.
            ByteBuffer littleEndianBuffer = ByteBuffer.allocate(256 * 1024);
            littleEndianBuffer.order(ByteOrder.LITTLE_ENDIAN);
            WavWriter writer = new WavWriter(writeFile, format);
            try {
                for (;;) {
                    // The loop ends on a non-positive count, or on EndOfOggStreamException, which
                    // is caught below and treated as the normal end of data.
                    int read = vorbisReader.readPcm(buffer, 0, buffer.length);
                    if (read <= 0) break;
                    // デコード結果のビッグエンディアンをリトルエンディアンへ変換する
                    ByteBuffer tmp = ByteBuffer.wrap(buffer, 0, read);
                    tmp.order(ByteOrder.BIG_ENDIAN);
                    while (tmp.hasRemaining()) {
                        littleEndianBuffer.putShort(tmp.getShort());
                    }
                    writer.write(littleEndianBuffer.array(), 0, read);
                    littleEndianBuffer.clear();
                }
            } catch (de.jarnbjo.ogg.EndOfOggStreamException oggException) {
                // Oggストリームの終端に達した
            } finally {
                try {
                    // A failure to close is logged and not rethrown, so convert still returns
                    // normally.
                    writer.close();
                } catch (IOException ex) {
                    AppLog.verbose("Vorbis2WavCnvJOgg", "convert: IOException at writer.close", ex);
                }
            }
        } finally {
            try {
                oggReader.close();
            } catch (Exception ex) {
                AppLog.info("Vorbis2WavCnvJOgg", ex);
            }
        }
    }
}
