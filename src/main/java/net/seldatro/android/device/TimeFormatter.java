/*
 * Builds a display string for an hour and minute from string resources, in 24-hour form or in
 * 12-hour form with an AM or PM label.
 */
package net.seldatro.android.device;

import android.content.Context;

import net.seldatro.android.res.R;

/**
 * 時刻を表示用の文字列にします。
 */
public class TimeFormatter {

    /**
     * 時と分を12時間制(午前・午後付き)または24時間制の文字列にして返します。
     *
     * @param hourOfDay 時 (0-23)
     * @param minute    分
     * @param is24Hour  24時間制の場合 true
     */
    public static String formatTime(Context context, int hourOfDay, int minute, boolean is24Hour) {
        if (is24Hour) {
            return context.getString(R.string.time_format_24, hourOfDay, minute);
        }
        // 0 and 12 are shown as 12: midnight is 12 AM and noon is 12 PM.
        int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
        // Hours 0 to 11 get the AM label and 12 to 23 get PM, e.g. 13:05 gives hour 1 with PM and
        // 0:30 gives 12 with AM.
        String amPm = context.getString(hourOfDay < 12 ? R.string.time_am : R.string.time_pm);
        return context.getString(R.string.time_format, hour, minute, amPm);
    }
}
