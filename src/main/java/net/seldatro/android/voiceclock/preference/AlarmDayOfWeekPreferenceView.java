/*
 * Settings row that shows on which weekdays an alarm repeats and is enabled only when the alarm
 * repeats weekly. setAlarmId must come before updateView, which builds per-alarm keys from the id,
 * reads the day choice and the seven per-day flags, and turns them into the summary through the
 * static getDayOfWeekLabel.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * アラームの繰り返す曜日を表示する設定項目
 */
public class AlarmDayOfWeekPreferenceView extends PreferenceView {
    /**
     * アラームID
     */
    private int alarmId = -1;
    /**
     * 曜日選択 (0-6: 日～土、7: 複数)
     */
    private int dayOfWeek = 0;
    /**
     * 曜日ごとの有効状態
     */
    private boolean[] repeatByDayOfWeek = new boolean[7];

    public AlarmDayOfWeekPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 曜日の表示テキストを返す。
     *
     * @param res        Resources
     * @param dayOfWeek  曜日選択 (0-6: 日～土、7: 複数)
     * @param repeatDays 曜日ごとの有効状態 (dayOfWeek が 7 のとき)
     * @return 表示テキスト
     */
    public static String getDayOfWeekLabel(Resources res, int dayOfWeek, boolean[] repeatDays) {
        String[] labels = res.getStringArray(R.array.pref_alarm_day_of_week_labels);
        // A single day is the label at its index: dayOfWeek 3 returns labels[3]. Any other value,
        // such as 7, lists the checked days; for example flags set at indexes 1 and 5 give
        // labels[1], labels[5] joined by a comma, and repeatDays must then hold at least 7
        // entries.
        if (dayOfWeek >= 0 && dayOfWeek < 7) {
            return labels[dayOfWeek];
        }
        // Several days: the checked ones joined in week order.
        List<String> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (repeatDays[i]) {
                days.add(labels[i]);
            }
        }
        // With no day checked the summary is an empty string.
        return TextUtils.join(", ", days);
    }

    /**
     * 対象のアラームIDを設定する
     */
    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    /**
     * 対象のアラームIDを返す
     */
    public int getAlarmId() {
        return alarmId;
    }

    /**
     * 曜日選択 (0-6: 日～土、7: 複数) を返す
     */
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * 曜日ごとの有効状態 (7要素) を返す
     */
    public boolean[] getRepeatByDayOfWeek() {
        // Returns the field itself, not a copy, so changes the caller makes are seen by this view
        // until the next updateView.
        return repeatByDayOfWeek;
    }

    /**
     * プリファレンスの値で曜日の表示を更新する。毎週の繰り返しのときだけ有効にする。
     */
    @Override
    public void updateView(SharedPreferences prefs) {
        Context context = getContext();
        // The keys use alarmId, which stays -1 until setAlarmId is called; a missing day value
        // defaults to 0 and shows the first label.
        dayOfWeek = prefs.getInt(AppPrefs.getStringWithId(context, R.string.pref_key_alarm_day_of_week_format, alarmId), 0);
        repeatByDayOfWeek = AppPrefs.loadRepeatDaysOfWeek(context, prefs, alarmId);
        setSummary(getDayOfWeekLabel(getResources(), dayOfWeek, repeatByDayOfWeek));
        // Repeat type 2 (weekly) is the only one that uses the days.
        setEnabled(prefs.getInt(AppPrefs.getStringWithId(context, R.string.pref_key_alarm_repeat_type_format, alarmId), 0) == 2);
    }
}
