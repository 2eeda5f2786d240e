/*
 * Edits a time preference. showDialog reads the stored time from a TimePreferenceView and opens a
 * TimeInputDialog under this editor's request code, tagged with the preference key. onResultOk
 * writes the dialog's times back under the same key.
 */
package net.seldatro.android.preference.controller;

import android.content.Intent;
import android.content.SharedPreferences;

import net.seldatro.android.preference.model.TimeValue;
import net.seldatro.android.preference.view.TimePreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 時刻の設定を、時刻を選ぶダイアログで編集します。TimeValue の文字列形式で保存します。
 */
public class TimePreferenceEditor extends PreferenceEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント
     * @param preferences プリファレンス
     * @param requestCode ダイアログの結果を見分けるリクエストコード
     */
    public TimePreferenceEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    /**
     * 保存された時刻を選んだ状態で、設定項目と同じ表示形式のダイアログを表示します。
     */
    @Override
    protected void showDialog(ValuePreferenceView view) {
        // The view must be a TimePreferenceView; any other type makes this cast throw
        // ClassCastException.
        TimePreferenceView timeView = (TimePreferenceView) view;
        showDialog(view, timeView.is24HourView(), timeView.getValue(this.preferences));
    }

    /**
     * 時刻を選んだ状態でダイアログを表示します。二つの時刻は時間帯の開始と終了です。
     */
    protected void showDialog(ValuePreferenceView view, boolean is24HourView, TimeValue... times) {
        new TimeInputDialog.Builder(this.fragment, getRequestCode())
                .setTimes(times)
                .setIs24HourView(is24HourView)
                .setTitle(view.getTitle())
                .setTag(this.state.key)
                .show();
    }

    /**
     * 選ばれた時刻を保存します。時間帯は TimePeriod の文字列形式 (開始-終了) になります。
     */
    @Override
    protected void onResultOk(int requestCode, Intent data) {
        // Joining with "-" keeps a single time as is ("07:05") and turns two into "22:00-06:30",
        // which TimePeriod.parse reads. apply updates memory at once and writes to disk in the
        // background.
        this.preferences.edit().putString(this.state.key,
                String.join("-", data.getStringArrayExtra(TimeInputDialog.EXTRA_TIMES))).apply();
    }
}
