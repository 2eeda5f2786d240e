/*
 * Settings row showing the time signal interval, either as a preset label or as a number of
 * minutes. updateView ignores its prefs argument and reads the interval through AppPrefs, then
 * compares it with the preset values.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.AttributeSet;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * 時報のインターバルを表示する設定項目
 */
public class TimeSignalIntervalPreferenceView extends PreferenceView {
    public TimeSignalIntervalPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 保存されたインターバルを概要に表示します。
     *
     * @param prefs プリファレンス
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        final Resources res = getResources();
        // The interval is in milliseconds, and the values array is compared against it in the same
        // unit.
        final int interval = AppPrefs.getTimeSignalInterval(getContext());
        final int[] values = res.getIntArray(R.array.pref_time_signal_interval_values);
        final String[] labels = res.getStringArray(R.array.pref_time_signal_interval_labels);

        // A preset shows its label; any other interval was typed in and shows in minutes.
        String summary = (interval / TimeSignalIntervalEditor.MILLIS_PER_MINUTE) + " "
                + res.getString(R.string.pref_misc_time_signal_interval_unit);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == interval) {
                // labels must run parallel to values, since the matching index picks the label.
                summary = labels[i];
                break;
            }
        }
        setSummary(summary);
    }
}
