/*
 * Runs start-up work for the app process. When StartupChecker.shouldInitialize returns true, it
 * converts the stored voice delay preference to an int and resets alarm state. It registers the
 * notification channels on every start. The migration and the alarm reset each sit in their own
 * try block, so a failure in one is logged and the other steps still run. The class is abstract,
 * so this code runs only through a subclass.
 */
package net.seldatro.android.voiceclock;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.NotificationHelper;
import net.seldatro.android.device.StartupChecker;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * アプリ起動時の処理を記述する Application クラス
 */
public abstract class VoiceClockApplication extends Application {

    /**
     * 音声案内遅延時間の設定を整数へ変更する
     */
    private void migrateVoiceDelayPreference() {

        // 音声再生遅延時間の設定を整数へ変更する
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The same key may hold an int or an older String value. SharedPreferences.getInt throws
        // ClassCastException for a String, and the catch below uses that to detect the String
        // form.
        String prefName = getString(R.string.pref_key_voice_delay);

        // 設定を取得する
        int delay = -1;
        // needMigrate becomes true only when the value was read as a String and parsed; a stored
        // "500" gives delay 500 and needMigrate true.
        boolean needMigrate = false;
        try {
            delay = prefs.getInt(prefName, -1);
        } catch (Exception e) {
            try {
                // If the String does not parse (for example "abc" or a null value),
                // Integer.valueOf throws and delay stays -1. The key is then treated as unset and
                // overwritten below with the default as an int.
                delay = Integer.valueOf(prefs.getString(prefName, "-1"));
                needMigrate = true;
            } catch (Exception e2) {
                // 取得できなければ未設定として扱う
            }
        }

        // Int型への変更なら、String を削除する
        if (needMigrate) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(prefName);
            editor.apply();
        }

        // 未設定または String 型だった場合は Int 型で保存する
        if (delay == -1 || needMigrate) {

            SharedPreferences.Editor editor = prefs.edit();
            try {

                // The default replaces -1 (unset), 0 and anything above 1000. A migrated "1500" is
                // stored as AppPrefs.getDefaultVoiceDelay(), while "300" is stored as 300.
                if (delay == -1 || delay > 1000 || delay == 0) {
                    delay = AppPrefs.getDefaultVoiceDelay();
                }

                editor.putInt(prefName, delay);
                editor.apply();
            } catch (Exception e) {
                AppLog.error("APP", e);
            }
        }

    }

    /**
     * Notification Channel をシステムに登録する
     * @param context コンテキスト
     */
    public static void createNotificationChannels(Context context) {
        // Creates three channels (alarm, time notification, widget), each with IMPORTANCE_LOW and
        // with its id, name and description read from string resources. It is public and static so
        // it can be called with any Context.
        String channelId, name, description;

        // アラーム用
        channelId = context.getString(R.string.notification_channel_alarm_id);
        name = context.getString(R.string.notification_channel_alarm_name);
        description = context.getString(R.string.notification_channel_alarm_description);
        NotificationHelper.createChannel(context, channelId, name, description, NotificationManager.IMPORTANCE_LOW);

        // 時刻通知用
        channelId = context.getString(R.string.notification_channel_time_id);
        name = context.getString(R.string.notification_channel_time_name);
        description = context.getString(R.string.notification_channel_time_description);
        NotificationHelper.createChannel(context, channelId, name, description, NotificationManager.IMPORTANCE_LOW);

        // ウィジェット用
        channelId = context.getString(R.string.notification_channel_widget_id);
        name = context.getString(R.string.notification_channel_widget_name);
        description = context.getString(R.string.notification_channel_widget_description);
        NotificationHelper.createChannel(context, channelId, name, description, NotificationManager.IMPORTANCE_LOW);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // 初期化が必要な場合のみ、設定の移行とアラーム状態の初期化を行う
        if (StartupChecker.shouldInitialize(this)) {

            // Int型へ切り替え
            try {
                // Exceptions are caught here as well as inside the method, so a failed migration
                // is logged and start-up goes on to the alarm reset.
                migrateVoiceDelayPreference();
            } catch (Exception e) {
                AppLog.error("APP", e);
            }

            // アラーム状態の初期化
            try {
                // Pending alarms are cleared before snoozeOrStopRingAlarms is called with null and
                // true. Both calls share one try block, so if the clear throws, the second call is
                // skipped.
                AppPrefs.clearPendingAlarms(this);
                AlarmController.snoozeOrStopRingAlarms(this, null, true);
            } catch (Exception e) {
                AppLog.error("APP", e);
            }

        }

        // This sits outside the shouldInitialize check, so it runs on every process start, after
        // any migration and alarm reset.
        createNotificationChannels(getApplicationContext());
    }
}
