package net.seldatro.android.audio;

import java.io.IOException;

/**
 * WAVデータの読み取り元
 */
public interface WavSource {
    /**
     * データ部分の先頭まで読み進めた、新しい読み取りオブジェクトを返却します。
     *
     * @return 読み取りオブジェクト
     */
    WavReader createReader() throws IOException;
}
