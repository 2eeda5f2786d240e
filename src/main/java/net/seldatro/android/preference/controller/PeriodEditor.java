/*
 * Edits a time-period preference by opening the start/end time dialog inherited from
 * TimePreferenceEditor, filled in from the stored TimePeriod.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;

import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.model.TimeValue;
import net.seldatro.android.preference.view.TimePeriodPreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 時間帯の設定を、開始と終了の時刻を選ぶダイアログで編集します。TimePeriod の文字列形式で保存します。
 */
public class PeriodEditor extends TimePreferenceEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント
     * @param preferences プリファレンス
     * @param requestCode ダイアログの結果を見分けるリクエストコード
     */
    public PeriodEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    /**
     * 保存された時間帯 (なければ 00:00 - 00:00) を選んだ状態でダイアログを表示します。
     */
    @Override
    protected void showDialog(ValuePreferenceView view) {
        TimePeriodPreferenceView periodView = (TimePeriodPreferenceView) view;
        TimePeriod period = periodView.getValue(this.preferences);
        // When getValue finds no stored period, new default TimeValue instances start both
        // pickers.
        if (period == null) {
            period = new TimePeriod(new TimeValue(), new TimeValue());
        }
        // The view's 24-hour flag is passed through unchanged.
        showDialog(view, periodView.is24HourView(), period.getStart(), period.getEnd());
    }
}
