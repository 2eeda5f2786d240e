/*
 * Holds the settings of one alarm and works out when it should next fire. The public fields start
 * from the constructor defaults. fromJson and toJson move those fields to and from a JSONObject
 * under keys built for each alarm index. NextAlarmTime adds a run state (waiting, ringing or
 * snoozing). Its getNextTime picks either the next regular start, found by nextStartTime, or the
 * next snooze instant. The snooze instant is measured from the latest start, which
 * previousStartTime finds.
 */
package net.seldatro.android.voiceclock.common.prefs;

import android.content.Context;

import java.util.Calendar;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.BoolArrays;
import net.seldatro.android.preference.model.TimeValue;
import net.seldatro.android.res.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アラームパラメータ
 */
public class AlarmPref {
    /** プリファレンス用拡張クラス: インデックス設定 */
    public static class AlarmPrefExtra extends AlarmPref {
        /** アラームのインデックス */
        public int index;
    }

    /** アラーム有効 */
    public boolean alarmEnabled;

    /** アラーム時刻 (時) */
    public int hour;

    /** アラーム時刻 (分) */
    public int minute;

    /** リピート設定 (2: 毎週): アラーム時刻 */
    public int repeatType;

    /** リピート設定 (0-6: 毎週(曜日): 日～土、 7:毎週(選択)): アラーム時刻 */
    public int dayOfWeek;

    /** リピート設定 (曜日リピート): アラーム時刻 (7) */
    public final boolean[] repeatDays;

    /** スヌーズ有効: スヌーズ設定 (boolean) */
    public boolean snoozeEnabled;

    /** スヌーズ間隔 (分) */
    int snoozeInterval;

    /** スヌーズ最大回数 */
    int snoozeMaxTimes;

    /** 鳴動タイプ: アラーム設定 */
    public int ringType;

    /** 鳴動時間: アラーム設定 */
    public int ringDuration;

    /** 鳴動音タイプ */
    public int soundType;

    /** 鳴動音外部ファイルパス: アラーム設定 */
    public String soundExtPath;

    /** ラベル: アラーム設定 */
    public String label;

    /** 鳴動音外部ファイル名: アラーム設定 */
    public String soundExtFileName;

    /** コンストラクタ */
    public AlarmPref() {
        // Defaults give a disabled alarm at 0:00 that does not repeat. Snooze is off but keeps a 1
        // minute interval and up to 5 repeats, and ring duration is 59.
        alarmEnabled = false;
        hour = 0;
        minute = 0;
        repeatType = 0;
        dayOfWeek = 0;
        // Seven slots, index 0 for Sunday up to 6 for Saturday, read as Calendar.DAY_OF_WEEK minus
        // 1 by the start-time searches. The field is final, so loaders copy into this array
        // instead of replacing it.
        repeatDays = new boolean[7];
        snoozeEnabled = false;
        snoozeInterval = 1;
        snoozeMaxTimes = 5;
        ringType = 0;
        ringDuration = 59;
        soundType = 0;
        soundExtPath = null;
        soundExtFileName = null;
        label = null;
    }

    /**
     * 次のアラーム時刻を返す
     */
    public static class NextAlarmTime extends AlarmPrefExtra {
        /** アラームの状態 (0: 待機中, 1: 鳴動中, 2: スヌーズ中) */
        public int state;

        /** アラームリストの表示順 */
        int listOrder;

        /** コンストラクタ */
        public NextAlarmTime() {
            // A new instance starts as waiting (0). getNextTime accepts only 0, 1 and 2 and throws
            // on any other state.
            state = 0;
        }

        /**
         * 次の起動時刻を返す
         * @param current 現在時刻
         * @return 次回起動時刻
         */
        private long nextStartTime(long current) {
            // Takes the date of current and replaces the time of day with the alarm time, truncated
            // to the whole minute so the comparison below is exact.
            Calendar calendar = Calendar.getInstance();
            // Keeps the date of current but puts in the alarm's hour and minute with zero seconds
            // and milliseconds.
            calendar.setTimeInMillis(current);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Only a strictly earlier time moves to tomorrow, so an alarm time equal to current is
            // kept. Example: alarm 07:00 and current Monday 08:30 gives Tuesday 07:00; current
            // Monday 06:00 gives Monday 07:00.
            if (calendar.getTimeInMillis() < current) {
                calendar.add(Calendar.DATE, 1);
            }

            // Only repeat type 2 limits the weekday; any other value returns the next daily
            // occurrence as it stands.
            if (repeatType == 2) {
                if (dayOfWeek >= 7) {
                    int count = 0;
                    // Steps forward a day at a time from a candidate that is already at or after
                    // current, so the first selected weekday is the next start. If all seven flags
                    // are false the counter goes past 7 and the method throws.
                    while (!repeatDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]) {
                        calendar.add(Calendar.DATE, 1);
                        if (++count > 7) {
                            throw new IllegalStateException(
                                    "No day of week is set but repeatType == REPEAT_TYPE_WEEKLY");
                        }
                    }
                } else {
                    // Maps dayOfWeek 0..6 onto Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
                    // Example: dayOfWeek 3 targets Wednesday; a Thursday 07:00 candidate is moved
                    // 6 days to the next Wednesday.
                    int targetDayOfWeek = (dayOfWeek + 1);
                    while (calendar.get(Calendar.DAY_OF_WEEK) != targetDayOfWeek) {
                        calendar.add(Calendar.DATE, 1);
                    }
                }
            }
            return calendar.getTimeInMillis();
        }

        /**
         * 現在時刻以前の直近の起動時刻を返す
         * @param current 現在時刻
         * @return 直近の起動時刻
         */
        private long previousStartTime(long current) {
            // Mirror of nextStartTime that finds the latest occurrence at or before current;
            // getNextSnoozeTime measures snooze instants from it.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(current);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Only a strictly later time moves to yesterday, so an occurrence equal to current
            // counts as the previous start. Example: alarm 07:00 and current Monday 06:00 gives
            // Sunday 07:00.
            if (calendar.getTimeInMillis() > current) {
                calendar.add(Calendar.DATE, -1);
            }

            if (repeatType == 2) {
                if (dayOfWeek >= 7) {
                    int count = 0;
                    // Walks backward to the closest selected weekday and throws, as the forward
                    // search does, when no flag is set.
                    while (!repeatDays[calendar.get(Calendar.DAY_OF_WEEK) - 1]) {
                        calendar.add(Calendar.DATE, -1);
                        if (++count > 7) {
                            throw new IllegalStateException(
                                    "No day of week is set but repeatType == REPEAT_TYPE_WEEKLY");
                        }
                    }
                } else {
                    // Same mapping as the forward search, stepping back. Example: dayOfWeek 1
                    // (Monday) from a Thursday candidate steps back 3 days.
                    int targetDayOfWeek = (dayOfWeek + 1);
                    while (calendar.get(Calendar.DAY_OF_WEEK) != targetDayOfWeek) {
                        calendar.add(Calendar.DATE, -1);
                    }
                }
            }
            return calendar.getTimeInMillis();
        }

        /**
         * 起動時刻以降の次のスヌーズ時刻を返す
         * @param current 現在時刻
         * @return 次のスヌーズ時刻 (スヌーズ無しの場合は0)
         */
        private long getNextSnoozeTime(long current) {
            // 直前の起動時刻
            long previousStartTime = previousStartTime(current);
            // Snooze instants are anchored on the last regular start, not on the moment the alarm
            // was snoozed.
            AppLog.debug("AlarmPref.WS", "AP#getNextSnoozeTime: NormalStartTime = " +
                    AppLog.formatTime(previousStartTime));

            // 間隔
            int interval = Math.max(snoozeInterval, 1);
            // Converts minutes to milliseconds after the max guard turns zero or negative values
            // into 1 minute. Example: 3 becomes 180000.
            interval *= 60 * 1000;

            // 最終スヌーズ回の刻
            long finalSnoozeTime = previousStartTime + interval * Math.max(snoozeMaxTimes, 1);
            // The last snooze lies interval times the repeat count after the start. Example: start
            // 07:00, 3 minutes and 5 times gives 07:15.
            AppLog.debug("AlarmPref.WS", "AP#getNextSnoozeTime: finalSnooze = " +
                    AppLog.formatTime(finalSnoozeTime));

            // 現在時刻の次回以降のスヌーズ時刻を計算
            if (finalSnoozeTime > current) {
                // Steps from the start in whole intervals to the first instant at or after
                // current. Example: current 07:04 gives 07:06. Because final is later than
                // current, the result never goes past the last snooze.
                long next = previousStartTime;
                while (next < current) {
                    next += interval;
                }

                AppLog.debug("AlarmPref.WS", "AP#getNextSnoozeTime: nextSnooze = " +
                        AppLog.formatTime(next));
                // When current has reached or passed the last snooze, the else branch returns 0,
                // and callers read 0 as no snooze left.
                return next;
            } else {
                // 次回スヌーズ無し
                return 0;
            }
        }

        /**
         * 現在時刻の次のアラーム実行時刻を返す (スヌーズ/次回起動)
         * @param current 現在時刻
         * @return 次のアラーム実行時刻
         */
        public long getNextTime(long current) {
            // 次回起動時刻
            --current;  // 1ミリ秒戻す
            // All helpers get current minus 1 ms, so an occurrence exactly at the caller's time is
            // strictly later than the value they compare with.
            AppLog.debug("AlarmPref.WS", "AP#getNextTime: current = " + AppLog.formatTime(current));
            // Computed before the state is checked, so a weekly alarm with no day selected throws
            // in every state.
            long nextStartTime = nextStartTime(current);

            AppLog.debug("AlarmPref.WS", "AP#getNextTime: nextStart = " + AppLog.formatTime(nextStartTime));

            // 待機中の場合、次回起動時刻を返す
            if (state == 0) {
                AppLog.debug("AlarmPref.WS", "AP#getNextTime: Stopped. NextTime = "
                        + AppLog.formatTime(nextStartTime));
                // A waiting alarm ignores snooze settings entirely.
                return nextStartTime;
            } else if (state != 1 && state != 2) {
                // Rejects any state other than waiting, ringing (1) or snoozing (2).
                throw new IllegalStateException();
            }

            if (state == 1) {
                // 鳴動中の場合
                AppLog.debug("AlarmPref.WS", "AP#getNextTime: Ring.");
                // While ringing, snooze only counts if it is enabled; otherwise the next regular
                // start follows.
                if (snoozeEnabled) {
                    // スヌーズ有効で鳴動中の場合、スヌーズ時刻を返す
                    // 鳴動中の場合、直前の起動時刻以降の次回スヌーズ刻
                    long nextSnoozeTime = getNextSnoozeTime(current);
                    AppLog.debug("AlarmPref.WS", "AP#getNextTime: NextSnoozeTime = " +
                            AppLog.formatTime(nextSnoozeTime));

                    // Once the snooze series is used up, control falls back to the next regular
                    // start.
                    if (nextSnoozeTime == 0) {
                        // スヌーズ無し
                        return nextStartTime;
                    } else {
                        // 次回スヌーズ
                        return nextSnoozeTime;
                    }
                } else {
                    // スヌーズ無効なので、次回起動時刻を返す
                    AppLog.debug("AlarmPref.WS", "AP#getNextTime: Snooze disabled. nextTime = "
                            + AppLog.formatTime(nextStartTime));
                    return nextStartTime;
                }
            } else {
                // スヌーズ中の場合、次回スヌーズ刻を返す (スヌーズ無しの場合は次回起動時刻)
                long nextSnoozeTime = getNextSnoozeTime(current);
                AppLog.debug("AlarmPref.WS", "AP#getNextTime: Snooze. NextSnoozeTime = " +
                        AppLog.formatTime(nextSnoozeTime));

                if (nextSnoozeTime == 0) {
                    // スヌーズ無し
                    return nextStartTime;
                } else {
                    // 次回スヌーズ
                    return nextSnoozeTime;
                }
            }
        }

        /**
         * 次の鳴動がスヌーズかどうかを調べる
         * @param current 時刻
         * @return true: 次の鳴動はスヌーズ、false: スヌーズではない（待機中？）
         */
        public boolean nextIsSnooze(long current) {
            Calendar calendar = Calendar.getInstance();
            // Looks 1 ms ahead of current; the Calendar round trip keeps the value unchanged.
            calendar.setTimeInMillis(current + 1);
            AppLog.verbose("AlarmPref.WS", "nextIsSnooze: current = " + AppLog.formatTime(calendar));

            // 待機中はfalse
            if (state == 0)
                return false;

            // True when any non-waiting state still has a snooze instant after current+1.
            // snoozeEnabled is not consulted here.
            return getNextSnoozeTime(calendar.getTimeInMillis()) != 0;
        }
    }

    /**
     * JSONオブジェクトからAlarmPrefへの変換
     * @param context コンテキスト
     * @param jsonObject JSONObject
     * @param alarmIndex アラーム設定のインデックス
     * @return AlarmPref
     */
    static AlarmPref fromJson(Context context, JSONObject jsonObject, int alarmIndex) {
        // Each key below is built from a format resource and alarmIndex, so several alarms can
        // share one JSON object.
        AlarmPrefExtra alarmPref = new AlarmPrefExtra();

        alarmPref.alarmEnabled = jsonObject.optBoolean(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_enabled_format,
                        alarmIndex),
                false);

        alarmPref.label = PreferenceFileConverter.optStringOrDefault(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_label_format,
                        alarmIndex),
                null);

        TimeValue timeParam;
        try {
            // Any exception here, including one from a missing or unreadable time string, leaves
            // the alarm at 0:00.
            timeParam = TimeValue.parse(PreferenceFileConverter.optStringOrDefault(jsonObject,
                    AppPrefs.getStringWithId(context, R.string.pref_key_alarm_time_format,
                            alarmIndex),
                    null));
            alarmPref.hour = timeParam.getHour();
            alarmPref.minute = timeParam.getMinute();
        } catch (Exception e) {
            // 例外の場合は、0:00とする
            alarmPref.hour = 0;
            alarmPref.minute = 0;
        }

        // Fallback 0, range 0..2; only 2 gives the weekly search in NextAlarmTime.
        alarmPref.repeatType = PreferenceFileConverter.optIntInRange(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_repeat_type_format,
                        alarmIndex),
                0,
                0, 2);

        // Fallback 0, range 0..7; 7 means the weekdays come from repeatDays.
        alarmPref.dayOfWeek = PreferenceFileConverter.optIntInRange(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_day_of_week_format,
                        alarmIndex),
                0, 0, 7);

        // A missing key is decoded from an empty string.
        boolean[] repeatDays = AppPrefs.decodeDaysOfWeek(
                PreferenceFileConverter.optStringOrDefault(jsonObject,
                        AppPrefs.getStringWithId(
                                context, R.string.pref_key_alarm_repeat_by_day_of_week_format,
                                alarmIndex),
                        ""));
        // Copies element by element because repeatDays is final and cannot be reassigned.
        System.arraycopy(repeatDays, 0, alarmPref.repeatDays, 0, repeatDays.length);
        // 曜日繰り返しが全てfalseで曜日選択の場合は、曜日指定を日曜日にする
        if (BoolArrays.countTrue(repeatDays) == 0 && alarmPref.dayOfWeek == 7) {
            // With no weekday selected, mode 7 would make the weekly searches throw, so the alarm
            // falls back to Sunday.
            alarmPref.dayOfWeek = 0;
        }

        alarmPref.snoozeEnabled = jsonObject.optBoolean(AppPrefs.getStringWithId(context,
                R.string.pref_key_alarm_snooze_enabled_format, alarmIndex),
                false);

        // Fallback 3 minutes, range 1..15.
        alarmPref.snoozeInterval = PreferenceFileConverter.optIntInRange(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_snooze_interval_format,
                        alarmIndex),
                3, 1, 15);

        // Fallback 5 repeats, range 1..15.
        alarmPref.snoozeMaxTimes = PreferenceFileConverter.optIntInRange(jsonObject,
                AppPrefs.getStringWithId(context,
                        R.string.pref_key_alarm_snooze_max_times_format,
                        alarmIndex),
                5, 1, 15);

        // Fallback 1, range 0..1.
        alarmPref.ringType = PreferenceFileConverter.optIntInRange(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_ring_type_format,
                        alarmIndex),
                1, 0, 1);

        // Fallback 30, range 10..59.
        alarmPref.ringDuration = PreferenceFileConverter.optIntInRange(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_ring_duration_format,
                        alarmIndex),
                30, 10, 59);

        // Fallback 0, range 0..3.
        alarmPref.soundType = PreferenceFileConverter.optIntInRange(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_type_format,
                        alarmIndex),
                0, 0, 3);

        // A missing path stays null.
        alarmPref.soundExtPath = PreferenceFileConverter.optStringOrDefault(jsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_ext_path_format,
                        alarmIndex),
                null);

        return alarmPref;
    }

    /**
     * AlarmPrefからJSONObjectへの変換
     * @param context コンテキスト
     * @param alarmPref 変換AlarmPref（内容は変更されない）
     * @param alarmIndex アラーム設定のインデックス
     * @param targetJsonObject 変換先(すべての要素が出力される)
     */
    static void toJson(Context context, AlarmPref alarmPref, int alarmIndex,
                       JSONObject targetJsonObject)
            throws JSONException {
        // アラーム On/Off
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_enabled_format,
                        alarmIndex),
                alarmPref.alarmEnabled);

        // アラームラベル
        PreferenceFileConverter.putNullableString(targetJsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_label_format, alarmIndex),
                alarmPref.label);


        // アラーム時刻
        TimeValue timePref = new TimeValue();
        // The time is stored as TimeValue text so that fromJson can parse it back into hour and
        // minute.
        timePref.setHour(alarmPref.hour);
        timePref.setMinute(alarmPref.minute);
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_time_format, alarmIndex),
                timePref.toString());

        // 曜日
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_day_of_week_format,
                        alarmIndex),
                alarmPref.dayOfWeek);

        // 曜日配列
        String dayOfWeekList = AppPrefs.encodeDaysOfWeek(alarmPref.repeatDays);
        // The weekday flags are encoded into a single string, which fromJson decodes again with
        // decodeDaysOfWeek.
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_repeat_by_day_of_week_format,
                        alarmIndex),
                dayOfWeekList);

        // 繰り返し種類
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_repeat_type_format,
                        alarmIndex),
               alarmPref.repeatType);

        // スヌーズ有効
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_snooze_enabled_format,
                        alarmIndex),
                alarmPref.snoozeEnabled);

        // スヌーズ間隔
        targetJsonObject.put(
                AppPrefs.getStringWithId(context,
                        R.string.pref_key_alarm_snooze_interval_format,
                        alarmIndex),
                alarmPref.snoozeInterval);

        // スヌーズ最大回数
        targetJsonObject.put(
                AppPrefs.getStringWithId(context,
                        R.string.pref_key_alarm_snooze_max_times_format,
                        alarmIndex),
                alarmPref.snoozeMaxTimes);

        // 鳴動種類
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_ring_type_format,
                        alarmIndex),
                alarmPref.ringType);

        // 鳴動時間
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_ring_duration_format,
                        alarmIndex),
                alarmPref.ringDuration);

        // 鳴動音タイプ
        targetJsonObject.put(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_type_format,
                        alarmIndex),
                alarmPref.soundType);

        // サウンドファイル
        PreferenceFileConverter.putNullableString(targetJsonObject,
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_ext_path_format,
                        alarmIndex),
                alarmPref.soundExtPath);
    }
}
