/*
 * Reacts to shared-preference changes for one alarm. After the base updater handles a change, a
 * change to that alarm's enabled key either resets its stored alarm state to 0 (flag on) or
 * disables the alarm through AlarmController (flag off). Every change, for any key, then notifies
 * the backup service and recomputes the next alarm, so those two calls run even for keys unrelated
 * to this alarm.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.AlarmController.ComponentProvider;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.startup.BackupNotifier;

/**
 * プリファレンス更新に伴い、アラームの有効化無効化をする
 */
public class AlarmEnabledPrefUpdater extends PreferenceViewUpdater {
    /**
     * コンテキスト
     */
    private final Context context;
    /**
     * アラームID
     */
    private final int alarmId;
    /**
     * コンポーネント情報の取得先
     */
    private final ComponentProvider componentProvider;
    /**
     * 有効状態のキー
     */
    private final String enableKey;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param alarmId アラームID
     * @param componentProvider コンポーネント情報の取得先
     */
    public AlarmEnabledPrefUpdater(Context context, int alarmId, ComponentProvider componentProvider) {
        this.context = context;
        this.alarmId = alarmId;
        this.componentProvider = componentProvider;
        // The enabled key is built once from the alarm ID, so only changes to this alarm's own
        // flag take the enable or disable branch.
        this.enableKey = AppPrefs.getStringWithId(context, R.string.pref_key_alarm_enabled_format, alarmId);
        AppLog.debug("AlarmPrefViewUpdater", "__construct: alarmId = " + alarmId + ", enableKey = " + this.enableKey);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppLog.debug("AlarmPrefViewUpdater", "onSharedPreferenceChanged: key = " + key);
        // The base updater handles the change first. BackupNotifier.dataChanged and
        // updateNextAlarm below run for every key, not only the enabled key.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (this.enableKey.equals(key)) {
            // A missing value reads as false, which takes the disable branch.
            if (sharedPreferences.getBoolean(key, false)) {
                AppPrefs.setAlarmState(this.context, this.alarmId, 0);
            } else {
                AlarmController.disableAlarm(this.context, this.componentProvider, this.alarmId);
            }
        }

        // 設定の変更をバックアップサービスへ通知
        BackupNotifier.dataChanged(this.context);

        // 次の対象アラームを更新する
        AlarmController.updateNextAlarm(this.context, this.componentProvider);
    }
}
