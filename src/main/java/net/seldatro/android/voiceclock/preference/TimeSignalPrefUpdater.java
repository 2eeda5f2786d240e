/*
 * Keeps the scheduled time signal in step with its preferences. On any shared-preference change it
 * lets the base updater run first, and reschedules the next time signal when the enabled, interval
 * or use-alarm-clock key changed. For a use-alarm-clock change it also calls the optional
 * listener. It always notifies the backup service. The three keys are read from resources once, at
 * construction.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.SharedPreferences;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.AlarmController.ComponentProvider;
import net.seldatro.android.voiceclock.common.TimeSignalController;
import net.seldatro.android.voiceclock.startup.BackupNotifier;

/**
 * 時報のプリファレンス更新に伴い、次の時報を設定し直す
 */
public class TimeSignalPrefUpdater extends PreferenceViewUpdater {
    /**
     * コンテキスト
     */
    private final Context context;
    /**
     * コンポーネント情報の取得先
     */
    private final ComponentProvider componentProvider;
    /**
     * 有効状態のキー
     */
    private final String enableKey;
    /**
     * インターバルのキー
     */
    private final String intervalKey;
    /**
     * アラームクロックを使用する設定のキー
     */
    private final String useAlarmClockKey;
    /**
     * アラームクロック使用設定の変更を通知するリスナー
     */
    private AlarmClockChangeListener listener = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param componentProvider コンポーネント情報の取得先
     */
    public TimeSignalPrefUpdater(Context context, ComponentProvider componentProvider) {
        this.context = context;
        this.componentProvider = componentProvider;
        // Each key is resolved from a resource string so it can be compared by equals with the key
        // passed to onSharedPreferenceChanged.
        this.enableKey = context.getString(R.string.pref_key_time_signal);
        this.intervalKey = context.getString(R.string.pref_key_time_signal_interval);
        this.useAlarmClockKey = context.getString(R.string.pref_key_time_signal_use_alarm_clock);
        AppLog.debug("AlarmPrefViewUpdater", "__construct: enableKey = " + this.enableKey);
    }

    @SuppressWarnings("unused")
    public void setListener(AlarmClockChangeListener listener) {
        // Only one listener is kept: a later call replaces it, and null removes it.
        this.listener = listener;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        AppLog.debug("AlarmPrefViewUpdater", "onSharedPreferenceChanged: key = " + key);
        // The base updater handles the change first. BackupNotifier.dataChanged below runs for
        // every key.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        if (this.enableKey.equals(key) || this.intervalKey.equals(key) || this.useAlarmClockKey.equals(key)) {
            // Any other key leaves the schedule untouched. The three keys share one rescheduling
            // call, which is given the time-signal preference class from the provider.
            TimeSignalController.setupNextTimeSignal(this.context, componentProvider.getTimeSignalPreferenceClass());
        }
        // The listener runs after rescheduling. Its exceptions are logged and swallowed so the
        // backup service is still notified.
        if (this.useAlarmClockKey.equals(key) && this.listener != null) {
            try {
                this.listener.onUpdateUseAlarmClock();
            } catch (Exception e) {
                AppLog.error("AlarmPrefViewUpdater", "onSharedPreferenceChanged: Exception at Listener#onUpdateUseAlarmClock", e);
            }
        }
        // 設定の変更をバックアップサービスへ通知
        BackupNotifier.dataChanged(this.context);
    }

    /**
     * アラームクロック使用設定変更イベントのリスナー
     */
    public interface AlarmClockChangeListener {
        /**
         * アラームクロックの使用設定が変更されたときに呼び出される
         */
        void onUpdateUseAlarmClock();
    }
}
