/*
 * Unchecked exception thrown by the Vorbis converter when no Vorbis stream or too many channels
 * are found.
 */
package net.seldatro.android.audio;

/**
 * 音声変換処理で発生する例外
 */
public class WavConvertException extends RuntimeException {
    /** 新しい例外を返却します。 */
    public WavConvertException() {
        super();
    }
    /**
     * 新しい例外を返却します。
     * @param message 例外の詳細メッセージ
     */
    public WavConvertException(final String message) {
        super(message);
    }
}
