package net.seldatro.android.audio;

/**
 * audio パッケージのログタグ
 */
class LogTags {
    /** ログ出力のタグ */
    static final String TAG = "Audio";
}
