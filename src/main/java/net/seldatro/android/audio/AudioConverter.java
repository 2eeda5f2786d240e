package net.seldatro.android.audio;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 圧縮音声をWAVファイルへ変換するクラスの基礎クラス
 */
public abstract class AudioConverter {
    /**
     * 変換を行うインスタンスを返却します。
     *
     * @param context コンテキスト
     * @return 変換処理のインスタンス
     */
    public static AudioConverter getInstance(Context context) {
        // Ogg Vorbis is the only format of the bundled sounds.
        return new VorbisToWavConverter();
    }

    /**
     * 音声ストリームを読み取り、16bit PCM のWAVファイルとして書き出します。
     *
     * @param stream    変換元の音声ストリーム。変換後にクローズされます。
     * @param writeFile 書き出し先のファイル
     */
    public abstract void convert(InputStream stream, File writeFile) throws IOException;
}
