/*
 * Schedules the next time signal broadcast. It cancels any pending one, stops there if the feature
 * is off, rounds the current time up to the configured interval, and then sets either an
 * alarm-clock alarm or an exact wakeup alarm. Any exception is logged instead of thrown.
 */
package net.seldatro.android.voiceclock.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.seldatro.android.device.AlarmCompat;
import net.seldatro.android.device.AppLog;
import net.seldatro.android.voiceclock.activity.TimeSignalPreferenceBase;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * 正時のAlarm設定処理を行います。
 */
public class TimeSignalController {

    /**
     * 次回の正時のAlarmをセットします。
     */
    public static void setupNextTimeSignal(Context context, Class<? extends TimeSignalPreferenceBase> activityClass) {
        AppLog.verbose("TimeSignalController", "setupNext: start");
        try {
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) throw new NullPointerException();

            // The cancel and the new schedule both build the PendingIntent from this same intent
            // and request code 3, so they match and the new alarm replaces the old one.
            final Intent intent = new Intent(IntentActions.actionName(context, "TimeSignal"));
            intent.setPackage(context.getPackageName());
            //  いったんセットされたAlarmをキャンセル
            alarmManager.cancel(PendingIntent.getBroadcast(context, 3, intent, 0));
            //  disabledの場合、以降の処理を行わずに終了
            if (!AppPrefs.isTimeSignalEnabled(context)) {
                AppLog.verbose("TimeSignalController", "setupNext: disabled");
                return;
            }

            final long interval = AppPrefs.getTimeSignalInterval(context);
            //  0.1秒後以降で、最初の interval の倍数となる時刻
            long next = System.currentTimeMillis() + 100;
            // Worked example with a one-hour interval of 3,600,000 ms: next 7,250,000 leaves
            // remainder 50,000, so next becomes 10,800,000. An exact multiple still moves ahead a
            // full interval, and an interval of zero throws ArithmeticException, which the catch
            // below logs.
            next = next + interval - next % interval;
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, intent, 0);

            if(AppPrefs.isTimeSignalUseAlarmClock(context)) {
                final PendingIntent displayIntent = PendingIntent.getActivity(context, 7, new Intent(context, activityClass), 0);
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(next, displayIntent), pendingIntent);
            } else {
                AlarmCompat.setExact(alarmManager, AlarmManager.RTC_WAKEUP, next, pendingIntent);
            }

            AppLog.verbose("TimeSignalController", "setupNext: complete");
        } catch (final Exception ex) {
            AppLog.warn("TimeSignalController", ex);
        }
    }
}
