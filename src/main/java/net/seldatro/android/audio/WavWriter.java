/*
 * Writes a 44-byte RIFF/WAVE header followed by raw PCM bytes to a file, with the size fields
 * filled in at the end. The constructor truncates the file and writes the header with zero sizes,
 * write appends data and counts its bytes, and close seeks back to fill both size fields before
 * closing. close must be called once after the last write; until then the header's sizes stay
 * zero.
 */
package net.seldatro.android.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * PCMデータをWAVファイルへ書き出すクラス
 */
class WavWriter {
    /** RIFF, WAVE, fmt チャンク(16バイト), data チャンクヘッダーを合わせた長さ */
    private static final int HEADER_SIZE = 44;

    /** 書き出し先のファイル */
    private final RandomAccessFile file;

    /** 書き込んだデータのバイト長 */
    private int dataSize = 0;

    /**
     * 書き出し先とフォーマットを指定して、ヘッダーを書き込みます。
     *
     * @param file   書き出し先のファイル
     * @param format 書き出すデータのフォーマット
     */
    WavWriter(File file, WaveFormat format) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        // Truncating drops any longer earlier content, so the file holds only this header and the
        // data appended later.
        this.file.setLength(0);
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The two sizes stay 0 until close() knows the data length.
        header.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(0).put(new byte[] {'W', 'A', 'V', 'E'});
        // 16 is the fmt chunk body length: format tag and channels (2 bytes each), sample rate and
        // byte rate (4 each), block align and bits per sample (2 each).
        header.put(new byte[] {'f', 'm', 't', ' '}).putInt(16);
        header.putShort((short) format.getFormatTag());
        header.putShort((short) format.getChannels());
        header.putInt(format.getSampleRate());
        header.putInt(format.getByteRate());
        header.putShort((short) format.getBlockAlign());
        header.putShort((short) format.getBitsPerSample());
        header.put(new byte[] {'d', 'a', 't', 'a'}).putInt(0);
        this.file.write(header.array());
    }

    /**
     * PCMデータ(リトルエンディアン)を追記します。
     *
     * @param buffer 書き込むデータ
     * @param offset buffer 内の開始位置
     * @param length 書き込む長さ
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {
        file.write(buffer, offset, length);
        dataSize += length;
    }

    /**
     * ヘッダーのサイズ欄を書き込み、ファイルをクローズします。
     */
    public void close() throws IOException {
        try {
            ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // Offset 4 holds the RIFF chunk size, which counts everything after the first 8 bytes:
            // 36 header bytes plus the data, e.g. 1000 data bytes give 1036.
            file.seek(4);
            file.write(size.putInt(0, HEADER_SIZE - 8 + dataSize).array());
            // Offset 40 is the data chunk's length field, the last 4 bytes of the header.
            file.seek(HEADER_SIZE - 4);
            file.write(size.putInt(0, dataSize).array());
        } finally {
            file.close();
        }
    }
}
