package net.seldatro.android.audio;

import a.a.c.r;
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
    private static r findVorbisStream(final a.a.a.g oggReader) throws IOException {
        // Only the first logical stream whose b() equals the Vorbis MIME string is used. Any later
        // ones are ignored.
        for (a.a.a.c logicalStream : oggReader.a()) {
            if ("audio/x-vorbis".equals(logicalStream.b())) {
                return new r(logicalStream);
            }
        }
        return null;
    }

    @Override
    public void convert(InputStream stream, File writeFile) throws IOException {
        AppLog.v("Vorbis2WavCnvJOgg", "convert: start");

        a.a.a.g oggReader = new a.a.a.a(new BufferedInputStream(stream));
        try {
            r vorbisReader = findVorbisStream(oggReader);
            if (vorbisReader == null) {
                throw new WavConvertException("Vorbis audio stream not found");
            }
            a.a.c.g oggInfo = vorbisReader.a();
            // Mono and stereo pass. Anything above two channels is rejected before the output file
            // is created.
            if (oggInfo.b() > 2) throw new WavConvertException("Multi channel audio is not supported");

            // 出力するWAVのフォーマット (16bit PCM)
            WaveFormat format = new WaveFormat();
            format.setFormatTag(1);
            format.setBitsPerSample(16);
            format.setChannels(oggInfo.b());
            format.setBlockAlign(format.getChannels() * 2);
            format.setSampleRate(oggInfo.a());
            // For example, 44100 Hz stereo gives a block align of 2 * 2 = 4 and a byte rate of
            // 44100 * 4 = 176400.
            format.setByteRate(format.getSampleRate() * format.getBlockAlign());

            byte[] buffer = new byte[256*1024];
            // This buffer has the same capacity as buffer, so swapping up to buffer.length bytes
            // never overflows it.
            ByteBuffer oggBuffer = ByteBuffer.allocate(256 * 1024);
            oggBuffer.order(ByteOrder.LITTLE_ENDIAN);
            WavWriter writer = new WavWriter(writeFile, format);
            try {
                for (;;) {
                    int read = vorbisReader.a(buffer, 0, buffer.length);
                    if (read <= 0) break;
                    // デコード結果のビッグエンディアンをリトルエンディアンへ変換する
                    ByteBuffer tmp = ByteBuffer.wrap(buffer, 0, read);
                    tmp.order(ByteOrder.BIG_ENDIAN);
                    while (tmp.hasRemaining()) {
                        // Each getShort/putShort pair reverses one 16-bit sample. For example,
                        // bytes 0x12 0x34 are written as 0x34 0x12.
                        oggBuffer.putShort(tmp.getShort());
                    }
                    writer.write(oggBuffer.array(), 0, read);
                    // Clearing resets the position so the next chunk is written again from index 0
                    // of the array.
                    oggBuffer.clear();
                }
            } catch (a.a.a.b oggException) {
                // Oggストリームの終端に達した
            } finally {
                try {
                    // Close errors are only logged, so they cannot replace an exception already
                    // propagating from the loop.
                    writer.close();
                } catch (IOException ex) {
                    AppLog.v("Vorbis2WavCnvJOgg", "convert: IOException at writer.close", ex);
                }
            }
        } finally {
            try {
                // The Ogg reader is closed even when no Vorbis stream was found.
                oggReader.b();
            } catch (Exception ex) {
                AppLog.i("Vorbis2WavCnvJOgg", ex);
            }
        }
    }
}
