package net.seldatro.android.preference.controller;

import android.content.Intent;
import android.content.SharedPreferences;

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

    @Override
    protected void setupState(ValuePreferenceView view) {
        this.state = new State();
        this.state.key = ((TimePreferenceView) view).getPreferenceKey();
    }

    /**
     * 保存された時刻を選んだ状態で、設定項目と同じ表示形式のダイアログを表示します。
     */
    @Override
    protected void showDialog(ValuePreferenceView view) {
        TimePreferenceView timeView = (TimePreferenceView) view;
        new TimeInputDialog.Builder(this.fragment, getRequestCode())
                .setTimes(timeView.getValue(this.preferences))
                .setIs24HourView(timeView.is24HourView())
                .setTitle(view.getTitle())
                .setTag(this.state.key)
                .show();
    }

    @Override
    protected void onResultOk(int requestCode, Intent data) {
        String[] times = data.getStringArrayExtra(TimeInputDialog.EXTRA_TIMES);
        this.preferences.edit().putString(this.state.key, times[0]).apply();
    }
}
