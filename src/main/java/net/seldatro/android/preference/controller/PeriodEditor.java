package net.seldatro.android.preference.controller;

import android.content.Intent;
import android.content.SharedPreferences;

import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.model.TimeValue;
import net.seldatro.android.preference.view.TimePeriodPreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 時間帯の設定を、開始と終了の時刻を選ぶダイアログで編集します。TimePeriod の文字列形式で保存します。
 */
public class PeriodEditor extends PreferenceEditor {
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
     * クリックされた設定項目のキーを、編集中の設定として覚えます。
     */
    @Override
    protected void setupState(ValuePreferenceView view) {
        this.state = new State();
        this.state.key = ((TimePeriodPreferenceView) view).getPreferenceKey();
    }

    /**
     * 保存された時間帯 (なければ 00:00 - 00:00) を選んだ状態でダイアログを表示します。
     */
    @Override
    protected void showDialog(ValuePreferenceView view) {
        TimePeriodPreferenceView periodView = (TimePeriodPreferenceView) view;
        TimePeriod period = periodView.getValue(this.preferences);
        if (period == null) {
            period = new TimePeriod(new TimeValue(), new TimeValue());
        }
        new TimeInputDialog.Builder(this.fragment, getRequestCode())
                .setTimes(period.getStart(), period.getEnd())
                .setIs24HourView(periodView.is24HourView())
                .setTitle(view.getTitle())
                .setTag(this.state.key)
                .show();
    }

    @Override
    protected void onResultOk(int requestCode, Intent data) {
        String[] times = data.getStringArrayExtra(TimeInputDialog.EXTRA_TIMES);
        TimePeriod period = new TimePeriod(TimeValue.parse(times[0]), TimeValue.parse(times[1]));
        this.preferences.edit().putString(this.state.key, period.toString()).apply();
    }
}
