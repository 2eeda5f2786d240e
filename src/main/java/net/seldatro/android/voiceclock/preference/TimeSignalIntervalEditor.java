/*
 * Edits the time-signal interval, stored in the default shared preferences as a string of
 * milliseconds, through a two-step dialog flow. start reads the current value and opens a
 * single-choice list. Its result, passed in through onActivityResult, either saves a preset
 * directly or, for a non-positive preset, opens a minute input dialog whose result is
 * range-checked and saved. An out-of-range input shows an error message, and that message's result
 * makes the editor run the selection for the last entry again. Each save notifies the listener
 * when one is set.
 */
package net.seldatro.android.voiceclock.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.InputType;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.dialog.MessageDialog;
import net.seldatro.android.dialog.SingleChoiceDialog;
import net.seldatro.android.dialog.TextInputDialog;
import net.seldatro.android.res.R;

/**
 * 時報インターバル設定を編集する
 */
public class TimeSignalIntervalEditor {
    /**
     * フラグメント
     */
    private final android.support.v4.app.Fragment fragment;
    /**
     * Context
     */
    private final Context context;
    /**
     * 設定のキー
     */
    private final String key;
    /**
     * 選択肢
     */
    private final String[] labels;
    /**
     * 選択肢の値
     */
    private final int[] values;
    /**
     * 現在の値
     */
    private int currentValue;
    /**
     * イベントリスナー
     **/
    private Listener listener = null;

    /**
     * コンストラクタ
     *
     * @param fragment フラグメント
     */
    public TimeSignalIntervalEditor(android.support.v4.app.Fragment fragment) {
        this.fragment = fragment;
        // The context is taken once here, so the fragment must already have a context when the
        // editor is built.
        this.context = fragment.getContext();
        Resources res = this.context.getResources();
        this.key = res.getString(R.string.pref_key_time_signal_interval);
        this.labels = res.getStringArray(R.array.pref_time_signal_interval_labels);
        this.values = res.getIntArray(R.array.pref_time_signal_interval_values);
    }

    /**
     * 選択肢を選択したとき
     */
    private void onSelectType(int selection) {
        // A positive entry is an interval in milliseconds and is saved as is; a zero or negative
        // entry asks for a custom value in minutes instead.
        int milliSeconds = this.values[selection];
        AppLog.debug("TimeSignalIntervalPreferenceEditor", "onSelectType: selection = " + selection + " milliSeconds = " + milliSeconds);
        if (milliSeconds > 0) {

            saveIntervalMilliSeconds(milliSeconds);
        } else {
            // This is the request code that onActivityResult treats as the minute input step.
            TextInputDialog.Builder builder = new TextInputDialog.Builder(this.fragment, 1073741924);
            // The current value is shown in whole minutes, and integer division drops any
            // remainder, so 90000 ms is shown as 1.
            builder.setTitle(this.context.getString(R.string.pref_title_time_signal_interval))
                    .setValue(this.currentValue / MILLIS_PER_MINUTE)// ミリ秒 -> 分
                    .setUnit(this.context.getString(R.string.pref_misc_time_signal_interval_unit))
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .show();
        }
    }

    /**
     * 現在のインターバルをミリ秒単位で取得する
     *
     * @return ミリ秒
     */
    private int getCurrentValueMilliSeconds() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The default is 30 * 60 * 1000 = 1800000 ms, thirty minutes. It is used both when the key
        // is absent and when the stored string does not parse.
        String milliSeconds = sp.getString(this.key, String.valueOf(30 * 60 * 1000));
        AppLog.debug("TimeSignalIntervalPreferenceEditor", "getCurrentValueMilliSeconds: milliSeconds = " + milliSeconds);
        int interval = 30 * 60 * 1000;
        try {
            interval = Integer.valueOf(milliSeconds);
        } catch (Exception e) {
            // フォーマットエラー。既定値を返す。
        }
        return interval;
    }

    /**
     * 分単位の入力が選択された場合。1分以上、24時間以下のみを設定可とする。
     */
    private void onInputMinutes(int minutes) {
        // Accepts 1 to 1440 minutes. The largest, 1440 * 60000 = 86400000 ms, still fits in an
        // int.
        if (minutes <= 0 || minutes > 60 * 24) {
            // エラー
            // 正しい値ではないことをアラートに通知する
            MessageDialog.Builder builder = new MessageDialog.Builder(this.fragment, Integer.MAX_VALUE);
            builder.setMessage(this.context.getString(R.string.pref_misc_time_signal_interval_illegal_value))
                    .show();
        } else {
            saveIntervalMilliSeconds(minutes * MILLIS_PER_MINUTE);
        }
    }

    /**
     * 時報インターバルをミリ秒単位で保存する
     *
     * @param milliSeconds ミリ秒単位のインターバル
     */
    private void saveIntervalMilliSeconds(int milliSeconds) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The interval is stored as a string, matching how getCurrentValueMilliSeconds reads it
        // back.
        sp.edit().putString(this.key, String.valueOf(milliSeconds)).apply();
        if (this.listener != null) {
            this.listener.onIntervalChanged(this);
        }
    }

    /**
     * 編集を開始する。
     * 選択項目のダイアログを開くだけで、実際の値設定はインスタンス側から onActivityResult を呼び出すことで行う。
     */
    public void start() {
        this.currentValue = getCurrentValueMilliSeconds();
        AppLog.debug("TimeSignalIntervalPreferenceEditor", "start: start. currentValue = " + this.currentValue);

        // If no preset equals the current value, such as a custom interval entered in minutes, the
        // last entry starts selected.
        int initialSelection = this.values.length - 1;
        for (int i = 0; i < this.values.length; i++) {
            AppLog.debug("TimeSignalIntervalPreferenceEditor", "start: values[" + i + "] = " + this.values[i]);
            if (this.values[i] == this.currentValue) {
                initialSelection = i;
                break;
            }
        }

        AppLog.debug("TimeSignalIntervalPreferenceEditor", "start: initialSelection = " + initialSelection);
        // start records currentValue before showing the list, and onSelectType later uses it to
        // prefill the minute input.
        SingleChoiceDialog.Builder builder = new SingleChoiceDialog.Builder(this.fragment, 1073741923);
        builder.setTitle(this.context.getString(R.string.pref_title_time_signal_interval))
                .setItems(this.labels)
                .setSelectedIndex(initialSelection)
                .show();
    }

    /**
     * 選択および手入力結果を反映させる。
     *
     * @param requestCode リクエストコード
     * @param resultCode  処理結果の状態 はAndroid.app.Activity の定数
     * @param data        処理結果の情報
     * @return リクエストコードが選択または手入力のステップに一致していた場合 true (処理状況に関係なく true を返す)、それ以外は false
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1073741923) {
            // 選択肢の選択ステップ
            if (resultCode == Activity.RESULT_OK) {
                // A missing selection index reads as 0, the first entry.
                onSelectType(data.getIntExtra("DialogBase.which", 0));
            }
            return true;

        } else if (requestCode == 1073741924) {
            // 手入力ステップ。時間の指定入力
            if (resultCode == Activity.RESULT_OK) {
                onInputMinutes(data.getIntExtra("inputValue", 0));
            }
            return true;

        } else if (requestCode == Integer.MAX_VALUE) {
            // エラーアラートのステップ。返信値は無視する
            onSelectType(this.values.length - 1);
            // The error step returns false after re-running the last entry's selection, which
            // reopens the minute input when that entry's value is not positive.
            return false;
        }
        return false;
    }

    /**
     * 1分あたりのミリ秒数
     */
    static int MILLIS_PER_MINUTE = 60 * 1000;

    /**
     * イベントリスナー
     **/
    public interface Listener {
        /**
         * 時報インターバルが更新されると呼ばれる。
         *
         * @param editor 呼び出し元
         */
        void onIntervalChanged(TimeSignalIntervalEditor editor);
    }
}
