/*
 * Unchecked error for WAV reading that carries an int kind, either a code given by the thrower or
 * 0 when it wraps an exception from the underlying stream, so callers can tell stream failures
 * from data problems through getCode.
 */
package net.seldatro.android.audio;

/**
 * WAVファイルの読み取りで発生する例外
 */
public class WavReadException extends RuntimeException {
    /** 読み取り元ストリームの例外をラップしたことを表すコード */
    private static final int CODE_STREAM_ERROR = 0;

    /** エラーの種類 (1: 終端に達した, 2: フォーマット不正) */
    private final int code;

    /**
     * エラーの種類を指定して、新しい例外を返却します。
     *
     * @param code エラーの種類
     */
    public WavReadException(final int code) {
        super("WAV read error: " + code);
        this.code = code;
    }

    /**
     * 読み取り元ストリームの例外をラップして、新しい例外を返却します。
     *
     * @param cause 原因となった例外
     */
    public WavReadException(final Throwable cause) {
        super(cause);
        // 0 is kept for wrapped causes; the codes passed to the other constructor are the ones
        // listed on the field.
        this.code = CODE_STREAM_ERROR;
    }

    /**
     * エラーの種類を返却します。
     *
     * @return エラーの種類
     */
    public int getCode() {
        return code;
    }
}
