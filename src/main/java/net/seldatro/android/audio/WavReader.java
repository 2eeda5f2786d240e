package net.seldatro.android.audio;

import net.seldatro.android.device.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * WAVファイルを読み取るクラス。<br>
 *
 * 読み取りエラーは WavReadException として通知します。<br>
 */
public class WavReader {
    /** 読み取り元のストリーム */
    private final InputStream baseStream;

    /** 読み取った出力データのフォーマット */
    private final WaveFormat format;

    /** format の読み取り専用インスタンス */
    private final WaveFormat outputFormat;

    /** 出力データのバイト長 */
    private int dataSize = 0;

    /** dataSize分の読み取りストリーム */
    private final InputStream dataStream;

    /** 既にクローズされているか */
    protected boolean closed = false;

    /**
     * 読み取り元のストリームを指定して、新しいインスタンスを生成します。<br>
     * baseStreamは、close()メソッドが呼び出されるまで close() メソッドが呼ばれません。<br>
     */
    public WavReader(InputStream baseStream) throws UnsupportedEncodingException {
        // The null check runs before readHeader, which reads from baseStream immediately.
        if (baseStream == null) {
            throw new NullPointerException();
        }
        this.baseStream = baseStream;
        format = new WaveFormat();
        // Order matters here. readHeader fills format and dataSize. Only after that can the
        // read-only copy and the data-limited stream be built from them.
        readHeader();
        outputFormat = format.asReadOnly();
        dataStream = new LimitedInputStream(this.baseStream, dataSize);
    }

    /**
     * 4バイトを読み取って32ビットのInt値を返却します。<br>
     * リトルエンディアン
     *
     * @return 読み取った結果
     */
    private static int readInt(byte[] buf) {
        // Little-endian. The top byte needs no mask because the shift discards its sign extension.
        // A size of 2^31 or more comes out negative, and LimitedInputStream rejects a negative
        // length.
        return ((buf[3] << 24) | ((buf[2] & 0xFF) << 16) | ((buf[1] & 0xFF) << 8) | (buf[0] & 0xFF));
    }

    /**
     * 読み取り例外が発生した場合に、上位クラスのIOExceptionからラップした本クラスのWavReadExceptionを
     * 発生させます。<br>
     * 終端に達した場合にも、WavReadExceptionが発生します。<br>
     * @param n スキップするバイト数（1以上であること）
     */
    private void skipBytes(int n) {
        try {
            // A skip may skip fewer bytes than asked before the end, so it is repeated. A skip of
            // none counts as the end.
            long left = n;
            while (left != 0) {
                final long skipped = baseStream.skip(left);
                if (skipped <= 0) {
                    throw new WavReadException(1);
                }
                left -= skipped;
            }
        } catch (WavReadException e) {
            // A WavReadException is caught here and rethrown with the same code, so the Throwable
            // branch below never wraps it a second time.
            throw new WavReadException(e.getCode());
        } catch (Throwable e) {
            throw new WavReadException(e);
        }
    }

    /**
     * 読み取り例外が発生した場合に、上位クラスのIOExceptionからラップした本クラスのWavReadExceptionを
     * 発生させます。<br>
     * length <= 0 の場合は、例外を発生させず、何もせず正常復帰します。<br>
     * 終端に達した場合にも、WavReadExceptionが発生します。<br>
     * この処理を行うことにより、WavReadExceptionですべての接続ストリームの例外を捕まえることができます。<br>
     * @param buffer 読み取り先
     * @param length 読み取る長さ (0以上であること)
     */
    private void readFully(byte[] buffer, int length) {
        int r;
        // Loops because a single read may return fewer bytes than requested. Only -1 (end of
        // stream) raises code 1.
        for (int pos = 0; pos < length; pos += r) {
            try {
                r = baseStream.read(buffer, pos, length - pos);
            } catch (Exception e) {
                throw new WavReadException(e);
            }
            if (r == -1) {
                throw new WavReadException(1);
            }
        }
    }

    /**
     * 2バイトを読み取って16ビットのShort値を返却します。<br>
     * リトルエンディアン
     * @param buffer 読み取り先
     * @return 読み取った結果
     */
    private static short readShort(byte[] buffer) {
        // The low byte is masked, and the high byte keeps its sign. For example, 0x34 0x12 gives
        // 0x1234, and 0x00 0x80 gives -32768.
        return (short)((buffer[1] << 8) | (buffer[0] & 0xFF));
    }

    /**
     * 指定バッファ分を読み取ります。
     * 終端に達した場合にも、WavReadExceptionが発生します。<br>
     * @param buffer 読み取り先。この配列長ぶんの読み取りを実際に行います。
     */
    private void readExactly(byte[] buffer) {
        readFully(buffer, buffer.length);
    }

    /**
     * ヘッダーを読み取り、データ部分の先頭まで読み進めます。<br>
     */
    private void readHeader() throws UnsupportedEncodingException {
        byte[] buf = new byte[4];

        // ・ChunkID (fourCC "RIFF": 0x52 0x49 0x46 0x46)                     ... 4バイト
        // ・ChunkSize (UInt, リトルエンディアン)                            ... 4バイト
        // ・ChunkFormat (fourCC "WAVE": 0x57 0x41 0x56 0x45)                 ... 4バイト

        readExactly(buf);
        // A bad RIFF or WAVE tag raises code 2, but a bad "fmt " tag below raises
        // UnsupportedEncodingException instead.
        if (buf[0] != 0x52 || buf[1] != 0x49 || buf[2] != 0x46 || buf[3] != 0x46) { // "RIFF"のはず
            // ChunkIDが"RIFF"ではない
            throw new WavReadException(2);
        }
        // The RIFF size field is never checked. Reading stops at the end of the data chunk.
        skipBytes(4); // Chunkサイズ（スキップ）

        readExactly(buf);
        if (buf[0] != 0x57 || buf[1] != 0x41 || buf[2] != 0x56 || buf[3] != 0x45) { // "WAVE"のはず
            // ChunkFormatが"WAVE"ではない
            throw new WavReadException(2);
        }

        // ・ChunkID (fourCC "fmt ": 0x66 0x6d 0x74 0x20)             ... 4バイト
        // ・ChunkSize (UInt, リトルエンディアン)                    ... 4バイト
        //  ・AudioFormat (ushort, "PCM":1)                             ... 2バイト
        //  ・NumChannels (ushort)                                      ... 2バイト
        //  ・SampleRate (サンプリングレート, Hz, UInt, リトルエンディアン)     ... 4バイト
        //  ・ByteRate (bytes / sec,                                    ... 4バイト
        //               SampleRate * NumChannels * BitsPerSample/8)
        //  ・BlockAlign (bytes / sample,                               ... 2バイト
        //               NumChannels * BitsPerSample/8)
        //  ・BitsPerSample (bits/sample(bit data depth), ushort)       ... 2バイト
        //  ・ExtraParamSize (ushort)                                   ... 2バイト ※存在する場合のみ
        //  ・ExtraParams (format dependent)                     ※存在する場合のみ
        // ・ChunkID (fourCC "data": 0x64 0x61 0x74 0x61)             ... 4バイト
        // ・dataSize (波形データのサイズ, UInt, リトルエンディアン)  ... 4バイト
        // <波形データが続く>
        readExactly(buf);
        // The fmt chunk must come directly after WAVE; no chunk is skipped before it.
        if (buf[0] != 0x66 || buf[1] != 0x6d || buf[2] != 0x74 || buf[3] != 0x20) { // "fmt "のはず
            throw new UnsupportedEncodingException();
        }

        readExactly(buf);
        int fmtSize = readInt(buf);
        // 16 bytes is the minimum fmt body, covering the fields from AudioFormat through
        // BitsPerSample.
        if (fmtSize < 16) {
            // fmtデータ部分のサイズが足りない
            throw new WavReadException(2);
        }
        // AudioFormat (ushort, "PCM":1)                    ... 2バイト
        readFully(buf, 2);
        format.setFormatTag(readShort(buf));
        // NumChannels (ushort)                             ... 2バイト
        readFully(buf, 2);
        format.setChannels(readShort(buf));
        // SampleRate (サンプリングレート, Hz, UInt, リトルエンディアン)      ... 4バイト
        readExactly(buf);
        format.setSampleRate(readInt(buf));
        // ByteRate (bytes / sec,
        //              SampleRate * NumChannels * BitsPerSample/8)  ... 4バイト
        readExactly(buf);
        format.setByteRate(readInt(buf));
        // BlockAlign (bytes / sample,
        //              NumChannels * BitsPerSample/8)                ... 2バイト
        readFully(buf, 2);
        format.setBlockAlign(readShort(buf));
        // BitsPerSample (bits/sample(bit data depth), ushort)       ... 2バイト
        readFully(buf, 2);
        format.setBitsPerSample(readShort(buf));
        if (fmtSize > 16) {
            // A body of 17 bytes cannot hold the two-byte ExtraParamSize, so it is rejected.
            if (fmtSize < 18) {
                throw new WavReadException(2);
            }
            // ExtraParamSize (ushort)                                   ... 2バイト
            readFully(buf, 2);
            short extraSize = readShort(buf);
            format.setExtraSize(extraSize);

            // ExtraParamSize は fmtSize - 18 と一致するはず
            if (extraSize > 0) {
                if (extraSize != fmtSize - 18) {
                    throw new WavReadException(2);
                }
                byte[] extra = new byte[extraSize];
                readExactly(extra);
                format.setExtra(extra);
            }
        }

        // Chunks other than "data" are skipped using their size field. If no "data" chunk exists,
        // this ends with code 1 at end of stream.
        do {
            // "data" チャンクが見つかるまで、他のチャンクを読み飛ばす
            readExactly(buf);
            if (buf[0] == 0x64 && buf[1] == 0x61 && buf[2] == 0x74 && buf[3] == 0x61) { // "data"
                // After this read, buf holds the data chunk size, which is used after the loop.
                readExactly(buf);
                break;
            }
            readExactly(buf);
            skipBytes(readInt(buf));
        } while (true);
        dataSize = readInt(buf);
    }

    /**
     * この読み取り元のストリームとそのラップ元となる全ストリームをクローズします。<br>
     * 一度クローズしたストリームを再オープンすることはできません。<br>
     */
    public void close() {
        if (closed) {
            return;
        }
        try {
            // Closing dataStream also closes baseStream. Errors from either close are only logged,
            // and closed is set regardless.
            dataStream.close();
        } catch (Exception e) {
            AppLog.debug(LogTags.TAG, e);
        }
        try {
            baseStream.close();
        } catch (Exception e) {
            AppLog.debug(LogTags.TAG, e);
        }
        closed = true;
    }

    /**
     * このストリームの読み取ったWAVファイルのフォーマットを返却します。<br>
     * @return フォーマット情報
     */
    public WaveFormat getFormat() {
        return outputFormat;
    }

    /**
     * WAVファイルのデータサイズ(Byte) が返却されます。<br>
     * WAVファイルのチャンクヘッダーに記録された値がそのまま返却されます。<br>
     * @return 出力データのバイト長
     */
    public int getDataSize() {
        return dataSize;
    }

    /**
     * WAVファイルのデータ部分の内容を表すストリームを返却します。<br>
     *
     * @return データ部分のストリーム
     * @throws IllegalStateException このストリームが既にクローズされている
     */
    public InputStream getStream() {
        // After close, the data stream can no longer be obtained.
        if (closed) {
            throw new IllegalStateException();
        }
        return dataStream;
    }

    /**
     * 指定ストリームから指定した長さのバイト列しか読み取らないInputStream。
     * InputStreamのうち、最低限必要なメソッドを定義したクラス。
     */
    protected static class LimitedInputStream extends InputStream {
        private InputStream baseStream;
        private long limit;
        private long position;
        private boolean closed = false;

        /**
         * 新しくインスタンスを返却します。
         * @param baseStream 読み取り元ストリーム
         * @param dataLength 読み取る長さ
         */
        public LimitedInputStream(final InputStream baseStream, final long dataLength) {
            if (baseStream == null) {
                throw new NullPointerException("baseStream == null");
            }
            if (dataLength < 0) {
                throw new IllegalArgumentException("dataLength out of range: " + dataLength);
            }
            this.baseStream = baseStream;
            this.limit = dataLength;
            this.position = 0;
        }

        private void checkNotClosed() {
            if (closed) {
                throw new IllegalStateException();
            }
        }

        @Override
        public synchronized void close() throws IOException {
            if (!closed) {
                baseStream.close();
                closed = true;
            }
        }

        @Override
        public int read() throws IOException {
            // Once limit bytes have been returned, this reports end of stream without touching
            // baseStream.
            if (position >= limit) {
                return -1;
            }
            int b = baseStream.read();
            if (b == -1) {
                return -1;
            }
            position += 1;
            return b;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return this.read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            // Only this overload and read(byte[]) check for closed; read() and skip do not.
            checkNotClosed();
            if (buffer == null) {
                throw new NullPointerException("buffer == null");
            }
            if (offset < 0) {
                throw new IllegalArgumentException("offset < 0");
            }
            if (count < 0) {
                throw new IllegalArgumentException("length < 0");
            }
            if (offset >= buffer.length) {
                throw new ArrayIndexOutOfBoundsException(offset);
            }
            if (offset + count > buffer.length) {
                throw new ArrayIndexOutOfBoundsException(buffer.length);
            }
            long remaining = limit - position;
            if (remaining <= 0) {
                return -1;
            }
            // The request is capped at the remaining byte count, so reads never go past the data
            // chunk.
            if (remaining < count) {
                count = (int) remaining;
            }
            int r = baseStream.read(buffer, offset, count);
            position += r;
            return r;
        }

        @Override
        public long skip(long byteCount) throws IOException {
            if (byteCount < 0) {
                throw new IOException();
            }
            long remaining = limit - position;
            // The skip is clamped to the remaining bytes. When position is already past limit, it
            // returns 0.
            if (remaining < byteCount) {
                byteCount = remaining;
            }
            if (byteCount < 0) {
                return 0;
            }
            long r = baseStream.skip(byteCount);
            position += r;
            return r;
        }
    }
}
