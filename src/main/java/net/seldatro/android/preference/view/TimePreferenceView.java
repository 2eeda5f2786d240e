/*
 * Shows a stored "HH:mm" time as the summary through TimeFormatter, with a 24-hour flag that
 * starts false and is set from code. TimePreferenceEditor reads both the value and the flag to
 * open its dialog.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import net.seldatro.android.device.TimeFormatter;
import net.seldatro.android.preference.model.TimeValue;

/**
 * 時刻の値を概要に表示する設定項目です。
 */
public class TimePreferenceView extends SingleValuePreferenceView {
    /**
     * 既定値 (TimeValue の文字列形式)
     */
    private final String defaultValue;
    /**
     * 24時間制で表示する場合 true
     */
    private boolean is24HourView = false;

    public TimePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.defaultValue = getDefaultValueText(context, attrs);
    }

    /**
     * 24時間制で表示するか設定します。
     */
    public void setIs24HourView(boolean is24HourView) {
        this.is24HourView = is24HourView;
    }

    /**
     * 24時間制で表示する場合 true を返します。
     */
    public boolean is24HourView() {
        return is24HourView;
    }

    /**
     * 保存された時刻を取得します。
     *
     * @param prefs プリファレンス
     * @return 時刻。値がない、または読めない場合は 00:00
     */
    public TimeValue getValue(SharedPreferences prefs) {
        try {
            // A missing key falls back to the XML default. A missing or malformed default, or a
            // malformed stored value, lands in the catch below.
            return TimeValue.parse(prefs.getString(getPreferenceKey(), this.defaultValue));
        } catch (IllegalArgumentException e) {
            // The same fallback as AppPrefs.loadAlarm.
            return new TimeValue();
        }
    }

    @Override
    public void updateView(SharedPreferences prefs) {
        TimeValue time = getValue(prefs);
        // There is always a time to show here, since getValue never returns null.
        setSummary(TimeFormatter.formatTime(getContext(), time.getHour(), time.getMinute(), this.is24HourView));
    }
}
