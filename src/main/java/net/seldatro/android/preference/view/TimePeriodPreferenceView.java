/*
 * Shows a stored "HH:mm-HH:mm" period as two times formatted by TimeFormatter and joined by " - ".
 * The 24-hour flag starts false and is set from code.
 */
package net.seldatro.android.preference.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import net.seldatro.android.device.TimeFormatter;
import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.model.TimeValue;

/**
 * 時間帯の値を「開始 - 終了」の形で概要に表示する設定項目です。
 */
public class TimePeriodPreferenceView extends SingleValuePreferenceView {
    /**
     * 既定値 (TimePeriod の文字列形式)
     */
    private final String defaultValue;
    /**
     * 24時間制で表示する場合 true
     */
    private boolean is24HourView = false;

    public TimePeriodPreferenceView(Context context, AttributeSet attrs) {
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
     * 保存された時間帯を取得します。
     *
     * @param prefs プリファレンス
     * @return 時間帯。値がない、または読めない場合は null
     */
    public TimePeriod getValue(SharedPreferences prefs) {
        try {
            // The XML default is used only when the key is absent. A missing default makes
            // getString return null, which parse rejects.
            return TimePeriod.parse(prefs.getString(getPreferenceKey(), this.defaultValue));
        } catch (IllegalArgumentException e) {
            // Any unreadable value ends here, and updateView then hides the summary.
            return null;
        }
    }

    @Override
    public void updateView(SharedPreferences prefs) {
        TimePeriod period = getValue(prefs);
        setSummary(period != null ? format(period.getStart()) + " - " + format(period.getEnd()) : null);
    }

    /**
     * 時刻を表示用の文字列にします。
     */
    private String format(TimeValue time) {
        // The same is24HourView flag is used for both ends of the period.
        return TimeFormatter.formatTime(getContext(), time.getHour(), time.getMinute(), this.is24HourView);
    }
}
