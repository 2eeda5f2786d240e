/*
 * Shows the stored string, or else the XML default, as the row's summary.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

/**
 * 文字列の値を概要に表示する設定項目です。
 */
public class StringPreferenceView extends SingleValuePreferenceView {
    /**
     * 既定値
     */
    private final String defaultValue;

    public StringPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.defaultValue = getDefaultValueText(context, attrs);
    }

    /**
     * 保存された文字列を取得します。
     *
     * @param prefs プリファレンス
     * @return 保存された文字列。なければ既定値
     */
    public String getValue(SharedPreferences prefs) {
        return prefs.getString(getPreferenceKey(), this.defaultValue);
    }

    @Override
    public void updateView(SharedPreferences prefs) {
        // A missing value with no XML default is null, and setSummary then hides the summary line,
        // just as it does for an empty string.
        setSummary(getValue(prefs));
    }
}
