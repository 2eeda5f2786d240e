package net.seldatro.android.voiceclock.common;

/**
 * アプリ共通の定数
 */
public final class Constants {
    /** 時報の無音時間帯の数 */
    public static final int SUPPRESSION_TIME_COUNT = 3;
}
