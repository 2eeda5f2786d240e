/*
 * Tests a clock time against the period stored under a preference key.
 */
package net.seldatro.android.preference.util;

import android.content.SharedPreferences;

import net.seldatro.android.preference.model.TimePeriod;

/**
 * プリファレンスに保存された時間帯を扱います。
 */
public class TimePeriodPreferenceUtil {
    /**
     * キーに保存された時間帯に時・分が含まれるか判定します。値がない、または読めない場合は false です。
     *
     * @param prefs  プリファレンス
     * @param key    時間帯のキー
     * @param hour   時
     * @param minute 分
     * @return 時間帯に含まれる場合 true
     */
    public static boolean isInPeriod(SharedPreferences prefs, String key, int hour, int minute) {
        try {
            // A missing key gives null, which parse rejects, so missing, malformed and
            // out-of-range values all end in the false branch below.
            return TimePeriod.parse(prefs.getString(key, null)).contains(hour, minute);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
