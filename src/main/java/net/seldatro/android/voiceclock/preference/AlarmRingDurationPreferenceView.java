/*
 * Settings row for an alarm's ring duration in seconds, enabled only when the alarm repeats its
 * sound. setAlarmId points the inherited number-and-unit row at that alarm's key, and updateView
 * shows the stored value through the superclass before enabling or disabling the row.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import net.seldatro.android.preference.view.NumberAndUnitPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * アラームの鳴動時間（秒）を表示する設定項目
 */
public class AlarmRingDurationPreferenceView extends NumberAndUnitPreferenceView {
    /**
     * アラームID
     */
    private int alarmId = -1;

    public AlarmRingDurationPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 対象のアラームIDを設定し、そのアラームの鳴動時間のキーを使う
     */
    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
        // The key must be set before updateView, because the superclass reads the value under this
        // key.
        setPreferenceKey(AppPrefs.getStringWithId(getContext(), R.string.pref_key_alarm_ring_duration_format, alarmId));
    }

    /**
     * 鳴動時間を表示する。繰り返し鳴らす設定のときだけ有効にする。
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        super.updateView(prefs);
        // Ring type 1 repeats the sound for this duration; type 0 plays it once.
        setEnabled(prefs.getInt(AppPrefs.getStringWithId(getContext(), R.string.pref_key_alarm_ring_type_format, alarmId), 1) == 1);
    }
}
