/*
 * Thin static wrappers over AlarmManager that set either an exact alarm of the given type or an
 * alarm clock entry, whose showIntent the system can use to show the alarm's details.
 */
package net.seldatro.android.device;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * AlarmManagerのアラーム設定を行います。
 */
public class AlarmCompat {

    /** 指定時刻に正確に発火するアラームをセットします。 */
    public static void setExact(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
        // Exact delivery means the alarm fires at triggerAtMillis rather than being batched with
        // others.
        alarmManager.setExact(type, triggerAtMillis, operation);
    }

    /**
     * 目覚まし時計としてアラームをセットします。
     *
     * @param showIntent アラームの詳細を表示するためのIntent
     */
    public static void setAlarmClock(AlarmManager alarmManager, int type, long triggerAtMillis,
                                     PendingIntent operation, PendingIntent showIntent) {
        // An alarm clock is always RTC_WAKEUP, so type is not used here.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), operation);
    }
}
