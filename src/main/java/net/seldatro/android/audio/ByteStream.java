/*
 * Supplies WAV data held fully in memory, handing out a fresh WavReader over the same byte array
 * on each createReader call, so the sound can be read from the start any number of times.
 */
package net.seldatro.android.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * メモリ上のWAVファイルを読み取り元とするクラス
 */
public class ByteStream implements WavSource {
    /** WAVファイル全体のバイト列 */
    private final byte[] wavBytes;

    /**
     * WAVファイル全体のバイト列を指定して、新しいインスタンスを生成します。
     *
     * @param wavBytes WAVファイル全体のバイト列
     */
    public ByteStream(byte[] wavBytes) {
        // The array is kept, not copied, so later changes by the caller show in later readers.
        this.wavBytes = wavBytes;
    }

    /**
     * バイト列の先頭から読み取る、新しい読み取りオブジェクトを返却します。
     *
     * @return 読み取りオブジェクト
     */
    @Override
    public WavReader createReader() throws IOException {
        return new WavReader(new ByteArrayInputStream(wavBytes));
    }
}
