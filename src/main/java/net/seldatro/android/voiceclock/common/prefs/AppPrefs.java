/*
 * Reads and writes the app's settings in the default SharedPreferences. It covers twenty alarm
 * slots whose per-slot keys come from format strings with the slot index filled in, a
 * comma-separated list of pending alarm ids, numbered suppression periods, and single-key clock,
 * widget and time-signal options. Most methods are static synchronized on the class, so a
 * read-modify-write such as addPendingAlarms does not interleave with another synchronized call.
 * Writes go through apply(). Display order is seeded once by initAlarmListOrder, swapped by
 * moveAlarmInList and read back sorted by loadAlarms.
 */
package net.seldatro.android.voiceclock.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.preference.model.TimeValue;
import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.util.TimePeriodPreferenceUtil;
import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.Constants;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;

/**
 * 設定値の読み書きを行う。
 */
public class AppPrefs {
    /** アラーム数 */
    private final static int ALARM_COUNT = 20;
    /** アラームリストの初期化済みフラグ */
    private final static String KEY_ALARM_LIST_ORDER_IS_INITIALIZED = "AlarmListOrderIsInitialized";

    /** 通知音IDリスト */
    private static final HashMap<String, Integer> noticeSoundIds = new HashMap<String, Integer>();
    static {
        // Keys are the notice sound type strings stored under pref_key_notice_sound_type. Any
        // other key resolves to 0 in getNoticeSoundResourceId.
        noticeSoundIds.put("1", R.raw.notice1);
        noticeSoundIds.put("2", R.raw.notice2);
    }

    /**
     * 音声出力の利用形態を取得する
     * 
     * @param context Context
     * @return AudioAttributesのusage
     */
    public static synchronized int getAudioUsage(Context context) {
        // The stored value is a setting index, not a usage. It passes through toAudioUsage before
        // use.
        return toAudioUsage(getClockStreamType(context));
    }

    /**
     * デフォルトのアラーム音声の出力タイミングを取得する。
     * 
     * @return アラーム音声の出力タイミング
     */
    public static synchronized int getDefaultVoiceDelay() {
        // Used by getVoiceDelay both as the default for an unset key and as the result when
        // reading fails, so changing it moves both cases.
        return 0;
    }

    /**
     * 設定値のストリームのタイプを、再生に使用する利用形態(AudioAttributesのusage)に変換する。
     * 
     * @param streamType ストリームタイプ
     * @return AudioAttributesのusage
     */
    public static int toAudioUsage(int streamType) {
        // Matches pref_clock_stream_type_labels: 1 Alarm, 2 Notification, 3 Ringtone. 0 (Media),
        // unset and every other value give USAGE_MEDIA.
        switch (streamType) {
            case 1:
                return AudioAttributes.USAGE_ALARM;
            case 2:
                return AudioAttributes.USAGE_NOTIFICATION_EVENT;
            case 3:
                return AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
            case 0:
            default:
                return AudioAttributes.USAGE_MEDIA;
        }
    }

    /**
     * キーのフォーマット文字列をもとに実際のキーを取得する。
     * <ul>
     * <li>フォーマット文字列中の #ID# を、レコードID に置き換える。</li>
     * </ul>
     * 
     * @param context Context
     * @param idFormatStringId フォーマット文字列のリソースID
     * @param id レコードID
     * @return キー
     */
    public static String getStringWithId(Context context, int idFormatStringId, int id) {
        // Every "#ID#" in the format is replaced. For example, a format "a#ID#b" with id 3 gives
        // "a3b". A format without the marker comes back unchanged, so all slots would share one
        // key. The suppression keys below use String.format placeholders instead, so the two key
        // families are built differently.
        String idFormatKey = context.getString(idFormatStringId);
        return idFormatKey.replace("#ID#", String.valueOf(id));
    }

    /**
     * SharedPreference の preferences を取得する。
     * 
     * @param context Context
     * @return SharedPreference
     */
    private static SharedPreferences getPreferences(Context context) {
        // All accessors here go through this one default preferences file, so keys written here
        // are the same ones that default-based preference screens read and write.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 曜日配列から、テキスト（区切り文字は , ）に変換する。
     * 
     * @param daysOfWeek true の箇所のインデックスを、区切り文字（,）で連結した文字列にする。 ＜例＞ { true, true,
     *            false, false, false, false, false } → "0,1" → ただし、
     *            コンマの前に空白は入らない
     * @return 変換した文字列
     */
    static String encodeDaysOfWeek(boolean[] daysOfWeek) {
        // The array length is not checked, so any length is encoded. The index of each true entry
        // is written in ascending order. For example, {false, true, false, false, false, false,
        // true} gives "1,6". An all-false array gives "".
        StringBuilder daysOfWeekValue = new StringBuilder();
        for (int i = 0; i < daysOfWeek.length; i++) {
            if (daysOfWeek[i] == true) {
                if (daysOfWeekValue.length() > 0) {
                    daysOfWeekValue.append(",");
                }
                daysOfWeekValue.append(i);
            }
        }
        return daysOfWeekValue.toString();
    }

    /**
     * 保留中のアラームIDの集合を取得する
     * 
     * @param preferences Preferences
     * @return アラームID
     */
    private static Set<Integer> loadPendingAlarms(SharedPreferences preferences) {
        // The same literal key is written by storePendingAlarms and clearPendingAlarms. An unset
        // key reads as "".
        String text = preferences.getString("PendingAlarmList", "");
        // Splitting "" yields one empty token, and the length check below skips it, so an empty or
        // cleared list gives an empty set. Empty tokens such as the middle of "1,,3" are skipped
        // the same way.
        String[] alarmList = text.split(",");

        // A set, so repeated ids in the stored text collapse to one entry.
        Set<Integer> result = new HashSet<Integer>(alarmList.length);
        for (String alarmIdText : alarmList) {
            if (alarmIdText.length() == 0) {
                continue;
            }
            try {
                // A non-numeric token is logged and dropped, and the remaining ids are still
                // returned.
                result.add(Integer.valueOf(alarmIdText));
            } catch (Exception e) {
                AppLog.debug("MainPref", e);
            }
        }
        return result;
    }

    /**
     * アラーム１件のデータを取得する。
     * 
     * @param context Context
     * @param alarmIndex アラームインデックス
     * @return アラーム１件のデータ
     */
    public static synchronized NextAlarmTime loadAlarm(Context context, int alarmIndex) {

        // A default object is created before the try. If anything throws, the catch replaces it
        // with a fresh one, so fields read so far are discarded and index is not set on that path.
        NextAlarmTime alarm = new NextAlarmTime();
        try {
            SharedPreferences preferences = getPreferences(context);

            alarm.alarmEnabled = preferences.getBoolean(getStringWithId(context,
                    R.string.pref_key_alarm_enabled_format, alarmIndex), false);

            alarm.label = preferences.getString(getStringWithId(context,
                    R.string.pref_key_alarm_label_format, alarmIndex), null);

            String timeString = preferences.getString(getStringWithId(context,
                    R.string.pref_key_alarm_time_format, alarmIndex), null);
            try {
                // Any exception while parsing the stored time leaves this one alarm at 00:00
                // instead of failing the whole load.
                TimeValue time = TimeValue.parse(timeString);
                alarm.hour = time.getHour();
                alarm.minute = time.getMinute();
            } catch (Exception e) {

                alarm.hour = 0;
                alarm.minute = 0;
            }

            alarm.dayOfWeek = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_day_of_week_format, alarmIndex), 0);

            boolean[] repeatDaysOfWeek = loadRepeatDaysOfWeek(context, preferences, alarmIndex);
            // decodeDaysOfWeek always returns seven entries. The copy length is the target's
            // length, so the target must not hold more than seven, or the copy throws and the
            // outer catch returns the default object.
            System.arraycopy(repeatDaysOfWeek, 0, alarm.repeatDays, 0, alarm.repeatDays.length);

            alarm.repeatType = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_repeat_type_format, alarmIndex), 0);

            alarm.snoozeEnabled = preferences.getBoolean(getStringWithId(context,
                    R.string.pref_key_alarm_snooze_enabled_format, alarmIndex), false);

            // Defaults when unset: snooze interval 3, snooze count 5, ring type 1, ring duration
            // 30. saveAlarm writes the same keys back.
            alarm.snoozeInterval = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_snooze_interval_format, alarmIndex), 3);

            alarm.snoozeMaxTimes = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_snooze_max_times_format, alarmIndex), 5);

            alarm.ringType = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_ring_type_format, alarmIndex), 1);

            alarm.ringDuration = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_ring_duration_format, alarmIndex), 30);

            alarm.soundType = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_sound_type_format, alarmIndex), 0);

            alarm.soundExtPath = preferences.getString(getStringWithId(context,
                    R.string.pref_key_alarm_sound_ext_path_format, alarmIndex), null);

            alarm.soundExtFileName = preferences.getString(getStringWithId(context,
                    R.string.pref_key_alarm_sound_ext_file_name_format, alarmIndex), null);

            // Without a stored order the list order equals the index, which keeps unordered alarms
            // in index order when loadAlarms sorts them.
            alarm.listOrder = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_list_order_format, alarmIndex), alarmIndex);

            alarm.state = preferences.getInt(getStringWithId(context,
                    R.string.pref_key_alarm_state_format, alarmIndex), 0);

            // Set only after every read has succeeded.
            alarm.index = alarmIndex;

        } catch (Exception e) {
            AppLog.debug("MainPref", e);
            alarm = new NextAlarmTime();
        }
        return alarm;
    }

    /**
     * アラームリストの表示順値を初期化する。
     * <ul>
     * <li>初期化済みの場合は処理しない。</li>
     * <li>表示順値が未設定のアラームには、アラームインデックスを表示順値として設定する。</li>
     * </ul>
     * 
     * @param context
     */
    public static synchronized void initAlarmListOrder(Context context) {
        try {
            SharedPreferences preferences = getPreferences(context);
            // すでに初期化済は処理しない
            if (preferences.getBoolean(KEY_ALARM_LIST_ORDER_IS_INITIALIZED, false)) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < AppPrefs.ALARM_COUNT; i++) {
                String alarmListOrderKey =
                        AppPrefs.getStringWithId(
                                context,
                                R.string.pref_key_alarm_list_order_format,
                                i);
                // 既に順番がセットされているものは処理しない
                if (preferences.getInt(alarmListOrderKey, -1) == -1) {
                    editor.putInt(alarmListOrderKey, i);
                }
            }
            // The flag and the seeded orders share one editor, so they are applied together.
            editor.putBoolean(KEY_ALARM_LIST_ORDER_IS_INITIALIZED, true);
            editor.apply();
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
            return;
        }
    }

    /**
     * 無音時間帯を保存する。
     *
     * @param context Context
     * @param index インデックス
     * @param period 時間帯
     */
    static synchronized void saveSuppressionTime(Context context, int index, TimePeriod period) {

        String key = getSuppressionTimeKey(context, index);
        // getSuppressionTime reads this text back with TimePeriod.parse, so toString and parse
        // must stay compatible. There is no catch here, so failures reach the caller.
        getPreferences(context).edit().putString(key, period.toString()).apply();
    }

    /**
     * アラーム１件を保存する。
     *
     * @param context Context
     * @param alarmIndex アラームインデックス
     * @param alarm アラーム
     */
    static synchronized void saveAlarm(Context context, int alarmIndex, AlarmPref alarm) {
        // listOrder and state are not written here. moveAlarmInList, initAlarmListOrder and
        // setAlarmState manage them, so saving an alarm leaves its position and state as they
        // were.
        try {
            SharedPreferences preferences = getPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean(getStringWithId(
                    context, R.string.pref_key_alarm_enabled_format, alarmIndex), alarm.alarmEnabled);
            editor.putString(
                    getStringWithId(context, R.string.pref_key_alarm_label_format, alarmIndex),
                    alarm.label);
            // The time is stored as text and read back by TimeValue.parse in loadAlarm, so the two
            // formats must stay compatible.
            TimeValue timeValue = new TimeValue();
            timeValue.setHour(alarm.hour);
            timeValue.setMinute(alarm.minute);
            editor.putString(
                    getStringWithId(context, R.string.pref_key_alarm_time_format, alarmIndex),
                    timeValue.toString());
            editor.putInt(getStringWithId(
                    context, R.string.pref_key_alarm_day_of_week_format, alarmIndex), alarm.dayOfWeek);
            // Repeat days go into the same editor, so they are applied with the other fields.
            putRepeatDaysOfWeek(context, editor, alarmIndex, alarm.repeatDays);
            editor.putInt(getStringWithId(
                    context, R.string.pref_key_alarm_repeat_type_format, alarmIndex), alarm.repeatType);
            editor.putBoolean(getStringWithId(context,
                    R.string.pref_key_alarm_snooze_enabled_format, alarmIndex), alarm.snoozeEnabled);
            editor.putInt(getStringWithId(context,
                    R.string.pref_key_alarm_snooze_interval_format, alarmIndex), alarm.snoozeInterval);
            editor.putInt(getStringWithId(context,
                    R.string.pref_key_alarm_snooze_max_times_format, alarmIndex), alarm.snoozeMaxTimes);
            editor.putInt(getStringWithId(
                    context, R.string.pref_key_alarm_ring_type_format, alarmIndex), alarm.ringType);
            editor.putInt(getStringWithId(
                    context, R.string.pref_key_alarm_ring_duration_format, alarmIndex), alarm.ringDuration);
            editor.putInt(getStringWithId(
                    context, R.string.pref_key_alarm_sound_type_format, alarmIndex), alarm.soundType);
            editor.putString(getStringWithId(
                    context, R.string.pref_key_alarm_sound_ext_path_format, alarmIndex), alarm.soundExtPath);
            editor.putString(getStringWithId(
                    context, R.string.pref_key_alarm_sound_ext_file_name_format, alarmIndex), alarm.soundExtFileName);

            // An exception before this point skips apply, so none of the edits above are saved.
            editor.apply();
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
        }
    }

    /**
     * アラームの有効・無効を切り替える。
     * 
     * @param context コンテキスト
     * @param alarmIndex アラームインデックス
     * @param isEnabled アラームを有効にするか（true:有効, false:無効）
     */
    public static synchronized void setAlarmEnabled(
            Context context,
            int alarmIndex,
            boolean isEnabled) {
        try {
            // Writes the same key that isAlarmEnabled and loadAlarm read with default false.
            getPreferences(context).edit().putBoolean(
                    getStringWithId(
                            context,
                            R.string.pref_key_alarm_enabled_format,
                            alarmIndex),
                    isEnabled).apply();
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
        }
    }

    /**
     * 曜日配列をもとに、曜日指定用のキー（pref_key_alarm_repeat_by_day_of_week_format）に対応する
     * アラーム項目の保存値を設定する。
     * 
     * @param context コンテキスト
     * @param editor アラーム項目保存用のエディタ
     * @param alarmIndex アラームインデックス
     * @param daysOfWeek 曜日配列
     * @see AppPrefs#encodeDaysOfWeek(boolean[])
     * @see AppPrefs#decodeDaysOfWeek(String)
     */
    public static void putRepeatDaysOfWeek(Context context, SharedPreferences.Editor editor,
            int alarmIndex, boolean[] daysOfWeek) {
        // Only puts into the caller's editor and never applies it. Saving happens only when the
        // caller applies or commits that editor.
        editor.putString(getStringWithId(
                context, R.string.pref_key_alarm_repeat_by_day_of_week_format, alarmIndex),
                encodeDaysOfWeek(daysOfWeek));
    }

    /**
     * 時報の音声出力間隔を保存する。
     * 
     * @param context コンテキスト
     * @param newValue 時報の音声出力間隔
     */
    static synchronized void setTimeSignalInterval(Context context, String newValue) {
        try {
            // Stored as text. getTimeSignalInterval parses it as an integer, so text that is not a
            // decimal number makes reads fall back to 1,800,000.
            getPreferences(context).edit().putString(
                    context.getString(R.string.pref_key_time_signal_interval),
                    newValue)
                    .apply();
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
        }
    }

    /**
     * 指定したIDのアラーム設定を保存する。
     * 
     * @param context コンテキスト
     * @param item 指定したIDのアラーム設定
     */
    public static synchronized void saveAlarmItem(Context context, AlarmPref.AlarmPrefExtra item) {

        // The slot is taken from item.index, so the item must carry the index of the slot it
        // belongs to.
        saveAlarm(context, item.index, item);
    }

    /**
     * 保留中のアラームを登録する。
     *
     * @param context コンテキスト
     * @param alarmIdList アラームIDの配列
     */
    public static synchronized void addPendingAlarms(Context context, int[] alarmIdList) {

        SharedPreferences preferences = getPreferences(context);
        // Load, modify and store run inside this synchronized method, so other synchronized
        // callers in this class cannot slip an update in between. Ids already present are ignored
        // by the set.
        Set<Integer> alarmIds = loadPendingAlarms(preferences);
        for (int alarmId : alarmIdList) {
            alarmIds.add(alarmId);
        }

        storePendingAlarms(preferences, alarmIds);
    }

    private static void storePendingAlarms(SharedPreferences preferences, Set<Integer> alarmIds) {
        // The whole list is rewritten each time. The order follows the set's iteration order, so
        // {3, 7} may be stored as "3,7" or "7,3". An empty set stores "", the same as
        // clearPendingAlarms.
        StringBuilder listValueBuilder = new StringBuilder();
        boolean isFirst = true;
        for (Integer alarmId : alarmIds) {
            if (isFirst == true) {
                isFirst = false;
            } else {
                listValueBuilder.append(",");
            }
            listValueBuilder.append(alarmId.intValue());
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("PendingAlarmList", listValueBuilder.toString());
        editor.apply();
    }

    /**
     * 全てのアラームを、表示順に並べて取得する。
     *
     * @param context Context
     * @param enabledOnly 有効なアラームのみを取得する
     * @return 全てのアラーム
     */
    public static synchronized NextAlarmTime[] loadAlarms(Context context, boolean enabledOnly) {

        ArrayList<NextAlarmTime> resultArray = new ArrayList<NextAlarmTime>();
        // Each of the twenty slots is loaded in full through loadAlarm, and filtering happens
        // before sorting. With enabledOnly set and nothing enabled, the result is an empty array.
        for (int i = 0; i < AppPrefs.ALARM_COUNT; i++) {
            NextAlarmTime alarm = loadAlarm(context, i);
            if (enabledOnly == false || alarm.alarmEnabled == true) {
                resultArray.add(alarm);
            }
        }
        // Sorts ascending by list order. Collections.sort is stable, so alarms with equal orders
        // stay in index order.
        Collections.sort(resultArray, new Comparator<NextAlarmTime>() {

            @Override
            public int compare(NextAlarmTime lhs, NextAlarmTime rhs) {
                // Example: slots 0, 1 and 2 with orders 2, 0 and 1 come back as slots 1, 2, 0.
                return lhs.listOrder - rhs.listOrder;
            }
        });
        return resultArray.toArray(new NextAlarmTime[0]);
    }

    /**
     * 曜日指定用のキー（pref_key_alarm_repeat_by_day_of_week_format）に対応する
     * アラーム項目の保存値から、曜日配列を取得する。
     * 
     * @param context コンテキスト
     * @param preferences アラーム項目保存用キーの参照元
     * @param alarmIndex アラームインデックス
     * @return 曜日配列
     * @see AppPrefs#encodeDaysOfWeek(boolean[])
     * @see AppPrefs#decodeDaysOfWeek(String)
     */
    public static boolean[] loadRepeatDaysOfWeek(Context context,
            SharedPreferences preferences, int alarmIndex) {
        // An unset key reads as "", which decodes to seven false entries.
        return decodeDaysOfWeek(
                preferences.getString(getStringWithId(
                        context, R.string.pref_key_alarm_repeat_by_day_of_week_format, alarmIndex),
                                ""));
    }

    /**
     * テキスト（区切り文字は , ）の曜日情報を、曜日配列に変換する。
     * 
     * @param daysOfWeekValue テキスト（区切り文字は , ）の曜日情報 ＜例＞ "0,1"
     *            の場合はインデックス 0 と 1 が true の状態の曜日配列
     * @return 変換した曜日配列
     */
    static boolean[] decodeDaysOfWeek(String daysOfWeekValue) {
        // A new boolean array already holds false, so the loop only makes that explicit.
        boolean[] daysOfWeek = new boolean[7];
        for (int i = 0; i < daysOfWeek.length; i++) {
            daysOfWeek[i] = false;
        }
        if (daysOfWeekValue != null) {
            String[] daysOfWeekList = daysOfWeekValue.split(",");
            for (String dayOfWeekId : daysOfWeekList) {
                if (dayOfWeekId.length() > 0) {
                    try {
                        int day = Integer.valueOf(dayOfWeekId);
                        // Any index outside 0–6, such as 9, throws ArrayIndexOutOfBoundsException.
                        // Like a non-numeric token, it is logged and skipped. For example, "1,9,x"
                        // yields only index 1 set.
                        daysOfWeek[day] = true;
                    } catch (Exception e) {
                        AppLog.debug("MainPref", e);
                    }
                }
            }
        }
        return daysOfWeek;
    }

    /**
     * 状態を取得する。
     * 
     * @param context コンテキスト
     * @param alarmIndex アラームインデックス
     * @return 状態
     */
    public static synchronized int getAlarmState(Context context, int alarmIndex) {
        try {
            SharedPreferences preferences = getPreferences(context);
            // Unset reads as 0. getAlarmIdsByState uses the same default, so slots that never had
            // a state match a target state of 0.
            return preferences.getInt(
                    getStringWithId(
                            context, R.string.pref_key_alarm_state_format, alarmIndex), 0);
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
            return 0;
        }
    }

    /**
     * 通知音のリソースIDを取得する。
     * 
     * @param noticeSoundTypeId 通知音のタイプID
     * @return 通知音のリソースID
     */
    public static synchronized int getNoticeSoundResourceId(String noticeSoundTypeId) {
        try {
            // HashMap accepts a null key, so a null or unknown type returns null here and maps to
            // 0. Callers must treat 0 as having no sound.
            Integer soundId = noticeSoundIds.get(noticeSoundTypeId);
            return soundId == null ? 0 : soundId.intValue();

        } catch (Exception e) {
            AppLog.error("MainPref", "getNoticeSoundResourceId(" + noticeSoundTypeId + "): ERROR", e);
            return 0;
        }
    }

    /**
     * 保留中のアラームIDを全削除する。
     *
     * @param context コンテキスト
     */
    public static synchronized void clearPendingAlarms(Context context) {

        // The key is set to "" rather than removed. loadPendingAlarms reads that as an empty set.
        getPreferences(context).edit().putString("PendingAlarmList", "").apply();
    }

    /**
     * 状態を設定する。
     * 
     * @param context コンテキスト
     * @param alarmIndex アラームインデックス
     * @param newState 状態
     */
    public static synchronized void setAlarmState(Context context, int alarmIndex, int newState) {

        try {
            // Same key and default (0) as getAlarmState and getAlarmIdsByState.
            getPreferences(context).edit().putInt(
                    getStringWithId(context, R.string.pref_key_alarm_state_format, alarmIndex),
                    newState).apply();
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
        }
    }

    /**
     * アラームをアラームリスト上で１つ上または下へ移動し、
     * 移動先の表示順を持っていたアラームと表示順を入れ替える。
     * 
     * @param context コンテキスト
     * @param alarmIndex アラームインデックス
     * @param isMoveUp アラームを上方向に移動する場合はtrue、下方向に移動する場合はfalseを指定する。
     */
    public static synchronized void moveAlarmInList(
            Context context, int alarmIndex, boolean isMoveUp) {

        try {
            SharedPreferences preferences = getPreferences(context);
            // A missing order value falls back to the alarm index, the same default loadAlarm uses
            // for its listOrder. Valid orders run from 0 to ALARM_COUNT - 1 (0 to 19), and the two
            // checks below stop moves past either end.
            int currentOrder =
                    preferences.getInt(
                            getStringWithId(
                                    context,
                                    R.string.pref_key_alarm_list_order_format,
                                    alarmIndex),
                            alarmIndex);

            // 1-1（移動対象項目が一番上で、さらに上方面への移動をしようとした場合は処理しない）
            if (currentOrder == 0 && isMoveUp) {
                return;
            }
            // 1-2（移動対象項目が一番下で、さらに下方面への移動をしようとした場合は処理しない）
            if (currentOrder == AppPrefs.ALARM_COUNT - 1 && !isMoveUp) {
                return;
            }

            // 2．移動方向から、移動後の新しいアラーム表示順を取得する。
            int newOrder = currentOrder;
            if (isMoveUp) {
                newOrder -= 1;
            } else {
                newOrder += 1;
            }

            // 3．移動先の表示順を持つアラームのインデックスを取得する。
            int targetIndex = findAlarmListPosition(context, newOrder);

            // 3-1．移動対象のアラームとターゲットのアラームの表示順を入れ替える。
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // Both orders are put through one editor, so the swap is applied as a single change.
            preferencesEditor.putInt(
                    getStringWithId(context, R.string.pref_key_alarm_list_order_format, alarmIndex),
                    newOrder).putInt(
                    getStringWithId(context, R.string.pref_key_alarm_list_order_format, targetIndex),
                    currentOrder).apply();

        } catch (Exception e) {
            AppLog.debug("MainPref", e);
        }
    }

    /**
     * ウィジェットのラベルの表示方法を設定する。 ＜設定値＞ 「voiceclock」, 「time」, 「time24」, 「none」
     * のいずれか。それ以外の値は 「voiceclock」 として保存する。
     * 
     * @param context Context
     * @param labelStyle ラベルの表示方法
     */
    static synchronized void setWidgetLabelStyle(Context context, String labelStyle) {
        String newStyle = labelStyle;
        // Only the four exact strings pass, and comparison is case-sensitive. For example, "Time"
        // or null is saved as "voiceclock".
        if ("voiceclock".equals(labelStyle) == false
                && "time".equals(labelStyle) == false
                && "time24".equals(labelStyle) == false
                && "none".equals(labelStyle) == false) {
            newStyle = "voiceclock";
        }

        getPreferences(context).edit().putString(
                context.getString(R.string.pref_key_widget_label_style),
                newStyle).apply();
    }

    /**
     * 「サイレントモード時の時報・アラーム音声再生」の設定を変更する。
     * 
     * @param context Context
     * @param autoSilentMode 「サイレントモード時の時報・アラーム音声再生」の自動制御の有効・無効
     */
    static synchronized void setAutoSilentMode(
            Context context, boolean autoSilentMode) {
        // isAutoSilentMode reads this key with default true.
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_key_auto_silent_mode),
                autoSilentMode).apply();
    }

    /**
     * 保留中のアラームIDを削除する。
     *
     * @param context コンテキスト
     * @param alarmIdList アラームIDリスト
     */
    public static synchronized void removePendingAlarms(Context context, int[] alarmIdList) {

        SharedPreferences preferences = getPreferences(context);
        // Ids not in the stored set are ignored. The remaining set is written back in full.
        Set<Integer> alarmIds = loadPendingAlarms(preferences);
        for (int alarmId : alarmIdList) {
            alarmIds.remove(alarmId);
        }

        storePendingAlarms(preferences, alarmIds);
    }

    /**
     * 無音時間帯の有効/無効を指定する。
     *
     * @param context Context
     * @param index インデックス
     * @param isEnabled 有効 / 無効
     */
    static synchronized void setSuppressionTimeEnabled(Context context, int index, boolean isEnabled) {

        // The flag is stored separately from the period. isTimeSuppressed reads the period only
        // for slots whose flag is true.
        String key = getSuppressionTimeEnabledKey(context, index);
        getPreferences(context).edit().putBoolean(key, isEnabled).apply();
    }

    /**
     * 通知音のタイプを設定する。
     * 
     * @param context Context
     * @param noticeSoundType 通知音のタイプ
     */
    static synchronized void setNoticeSoundType(Context context, String noticeSoundType) {
        // Stored without checking. getNoticeSoundResourceId returns 0 for any type not in the map.
        getPreferences(context).edit().putString(
                context.getString(R.string.pref_key_notice_sound_type),
                noticeSoundType).apply();
    }

    /**
     * 時報の有効・無効を切り替える。
     * 
     * @param context コンテキスト
     * @param isEnabled 時報を有効にするか（true:有効, false:無効）
     */
    static synchronized void setTimeSignalEnabled(Context context, boolean isEnabled) {
        try {
            // Reads of this key use default false, see isTimeSignalEnabled.
            getPreferences(context).edit().putBoolean(
                    context.getString(R.string.pref_key_time_signal),
                    isEnabled).apply();
        } catch (Exception e) {
            AppLog.warn("MainPref", "setTimeSignalIsEnabled: Exception", e);
        }
    }

    /**
     * 指定したIDのアラームの有効/無効を検査する。
     * 
     * @param context Context
     * @param alarmIndex アラームIndex
     * @return true: 有効, false: 無効
     */
    public static synchronized boolean isAlarmEnabled(Context context, int alarmIndex) {

        SharedPreferences preferences = getPreferences(context);

        // There is no catch here, so an exception reaches the caller instead of yielding false.
        return preferences.getBoolean(getStringWithId(context,
                R.string.pref_key_alarm_enabled_format, alarmIndex), false);
    }

    /**
     * 時刻が有効な無音時間帯のいずれかに含まれるか検査する。
     * 
     * @param context Context
     * @param hour 時
     * @param min 分
     * @return true: 無音時間帯
     */
    public static synchronized boolean isTimeSuppressed(Context context, int hour, int min) {
        SharedPreferences preferences = getPreferences(context);
        // Slots are checked in index order and the first enabled period containing the time
        // returns true. For example, if slot 0 is disabled and slot 1 is enabled and covers the
        // time, the result is true at slot 1. With no enabled slots, the result is false.
        for (int i = 0; i < Constants.SUPPRESSION_TIME_COUNT; i++) {
            String enabledKey = getSuppressionTimeEnabledKey(context, i);
            if (preferences.getBoolean(enabledKey, false) == false) {
                continue;
            } else {
                String timeKey = getSuppressionTimeKey(context, i);
                if (TimePeriodPreferenceUtil.isInPeriod(preferences, timeKey, hour, min)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 保留中のアラームIDを全取得する。
     *
     * @param context コンテキスト
     * @return 全ての保留中のアラームID
     */
    public static synchronized int[] getPendingAlarms(Context context) {

        SharedPreferences preferences = getPreferences(context);

        Set<Integer> alarmIds = loadPendingAlarms(preferences);
        // The order follows the set's iteration order, not insertion. An empty stored list gives a
        // zero-length array.
        Integer[] idList = alarmIds.toArray(new Integer[0]);

        int[] idValueList = new int[idList.length];
        for (int i = 0; i < idValueList.length; i++) {
            idValueList[i] = idList[i].intValue();
        }

        return idValueList;
    }

    /**
     * Holds the setting index, not a usage. toAudioUsage converts it.
     */
    static synchronized int getClockStreamType(Context context) {
        int clockStreamType = 0;
        try {
            // Failures are swallowed and yield 0, which toAudioUsage treats like an unset
            // value.
            clockStreamType = getPreferences(context).getInt(
                    context.getString(R.string.pref_key_clock_stream_type), 0);
        } catch (Exception e) {
        }
        return clockStreamType;
    }

    static synchronized void setTimeSignalDisabledOnSleepMode(
            Context context,
            boolean isDisabledOnSleepMode) {
        try {
            // Read with default false by isTimeSignalDisabledOnSleepMode.
            getPreferences(context).edit().putBoolean(
                    context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode),
                    isDisabledOnSleepMode).apply();
        } catch (Exception e) {
            AppLog.warn("MainPref", "setTimeSignalIsDisabledOnSleepMode: Exception", e);
        }
    }

    public static synchronized int[] getAlarmIdsByState(Context context, int targetState) {
        try {
            ArrayList<Integer> alarmIdList = new ArrayList<Integer>(AppPrefs.ALARM_COUNT);
            SharedPreferences preferences = getPreferences(context);
            // Every slot is scanned, so results come in ascending slot order. For example, slots 0
            // and 5 in state 2 with target 2 give {0, 5}.
            for (int alarmId = 0; alarmId < AppPrefs.ALARM_COUNT; alarmId++) {
                int state =
                        preferences.getInt(
                                getStringWithId(
                                        context,
                                        R.string.pref_key_alarm_state_format,
                                        alarmId),
                                0);

                if (state == targetState) {
                    alarmIdList.add(alarmId);
                }
            }
            int[] resultList = new int[alarmIdList.size()];
            for (int i = 0; i < resultList.length; i++) {
                resultList[i] = alarmIdList.get(i);
            }
            return resultList;
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
            // An exception mid-scan returns an empty array and drops matches already found.
            return new int[0];
        }
    }

    static synchronized void setClockStreamType(Context context, int clockStreamType) {
        // Callers pass the setting index (0–3 map to distinct usages in toAudioUsage). Other
        // values are stored as given and read back as media.
        getPreferences(context).edit().putInt(
                context.getString(R.string.pref_key_clock_stream_type),
                clockStreamType).apply();
    }

    static synchronized void setTimeSignalEnabledOnCall(
            Context context,
            boolean isEnabledOnCall) {
        try {
            // Read with default false by isTimeSignalEnabledOnCall.
            getPreferences(context).edit().putBoolean(
                    context.getString(R.string.pref_key_time_signal_enable_on_call),
                    isEnabledOnCall).apply();
        } catch (Exception e) {
            AppLog.warn("MainPref", "setTimeSignalIsEnabledOnCall: Exception", e);
        }
    }

    /**
     * プレーヤーのバージョンを取得する。
     * 
     * @param context Context
     * @return プレーヤーのバージョン
     */
    public static synchronized int getPlayerVersion(Context context) {
        try {
            // Both an unset key and a failed read give version 1.
            return getPreferences(context).getInt(
                    context.getString(R.string.pref_key_player_version), 1);
        } catch (Exception e) {
            return 1;
        }
    }

    static synchronized void setPlayerVersion(Context context, int playerVersion) {
        // Read back by getPlayerVersion with default 1.
        getPreferences(context).edit().putInt(
                context.getString(R.string.pref_key_player_version),
                playerVersion).apply();
    }

    static synchronized void setWidgetBackgroundDisabled(Context context, boolean disabled) {
        // Read by isWidgetBackgroundDisabled with default false.
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_key_disable_widget_background),
                disabled).apply();
    }

    public static synchronized void setVoiceDelay(Context context, int voiceDelay) {
        // Read by getVoiceDelay, whose default is getDefaultVoiceDelay().
        getPreferences(context).edit().putInt(
                context.getString(R.string.pref_key_voice_delay),
                voiceDelay).apply();
    }

    static synchronized void setWidgetUsingSmallIcon(Context context, boolean usingSmallIcon) {
        // Read by isWidgetUsingSmallIcon with default false.
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_key_widget_using_small_icon),
                usingSmallIcon).apply();
    }

    public static synchronized boolean isAutoSilentMode(Context context) {
        // Both an unset key and a failed read give true.
        boolean isAutoSilentMode = true;
        try {
            isAutoSilentMode = getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_auto_silent_mode),
                    true);
        } catch (Exception e) {
        }
        return isAutoSilentMode;
    }

    public static synchronized void setVoiceDelay2(Context context, int voiceDelay2) {
        // Read by getVoiceDelay2 with default 0.
        getPreferences(context).edit().putInt(
                context.getString(R.string.pref_key_voice_delay_2),
                voiceDelay2).apply();
    }

    static synchronized void setWidgetUpdateExactly(Context context, boolean updateExactly) {
        // Read by isWidgetUpdateExactly with default false.
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_key_widget_update_exactly),
                updateExactly).apply();
    }

    public synchronized static boolean isTimeSignalEnabled(Context context) {
        // Both an unset key and a failed read give false.
        boolean isTimeSignalEnabled = false;
        try {
            isTimeSignalEnabled = getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_time_signal),
                    false);
        } catch (Exception e) {
        }
        return isTimeSignalEnabled;
    }

    public synchronized static int getTimeSignalInterval(Context context) {
        // The default is 30 × 60 × 1000 = 1,800,000. An unset key reads "-1", which parses to -1
        // and is replaced by the default. A stored "600000" gives 600000. Text that won't parse
        // throws before the assignment, so the default stays. Zero is kept, because only negatives
        // are replaced.
        int interval = 30 * 60 * 1000;
        try {
            interval =
                    Integer.valueOf(
                            getPreferences(context).getString(
                                    context.getString(R.string.pref_key_time_signal_interval),
                                    "-1"))
                            .intValue();
            if (interval < 0) {
                interval = 30 * 60 * 1000;
            }
        } catch (Exception e) {
        }
        return interval;
    }

    static synchronized void setClockReadingMode(Context context, int clockReadingMode) {
        // Read by getClockReadingMode with default 0.
        getPreferences(context).edit().putInt(
                context.getString(R.string.pref_key_clock_reading_mode),
                clockReadingMode).apply();
    }

    public static synchronized void setNoticeSound(Context context, boolean noticeSound) {
        // Read by isNoticeSound, which defaults to true when unset.
        getPreferences(context).edit().putBoolean(
                context.getString(R.string.pref_key_notice_sound),
                noticeSound).apply();
    }

    static String getSuppressionTimeEnabledKey(Context context, int index) {
        String formatKey = context.getString(R.string.pref_key_time_signal_suppression_time_enabled_format);
        // The index fills the format's placeholder. A format without a placeholder would give
        // every slot the same key.
        return String.format(formatKey, index);
    }

    public static synchronized boolean isTimeSignalUseAlarmClock(Context context) {
        try {
            // An unset key gives true, but an exception gives false, so the two fallbacks differ.
            return getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_time_signal_use_alarm_clock),
                    true);
        } catch (Exception e) {
        }

        return false;
    }

    static String getSuppressionTimeKey(Context context, int index) {
        // The same scheme as the enabled key, on a separate format, so each slot has a flag key
        // and a period key.
        String formatKey = context.getString(R.string.pref_key_time_signal_suppression_time_format);
        return String.format(formatKey, index);
    }

    public static synchronized boolean isTimeSignalDisabledOnSleepMode(Context context) {
        boolean isDisabledOnSleepMode = false;
        try {
            // Both an unset key and a failed read give false.
            isDisabledOnSleepMode = getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode),
                    false);
        } catch (Exception e) {
        }
        return isDisabledOnSleepMode;
    }

    public static synchronized boolean isTimeSignalEnabledOnCall(Context context) {
        boolean isEnabledOnCall = false;
        try {
            // Both an unset key and a failed read give false.
            isEnabledOnCall = getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_time_signal_enable_on_call),
                    false);
        } catch (Exception e) {
        }
        return isEnabledOnCall;
    }

    static synchronized boolean isSuppressionTimeEnabled(Context context, int index) {
        boolean result = false;
        try {
            String key = getSuppressionTimeEnabledKey(context, index);
            // The default preferences are fetched directly here, which is the same file
            // getPreferences returns.
            result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
        } catch (Exception e) {
        }

        return result;
    }

    public static synchronized int getVoiceDelay(Context context) {
        int voiceDelay = getDefaultVoiceDelay();
        try {
            // getDefaultVoiceDelay() supplies both the unset default and the failure result.
            voiceDelay = getPreferences(context).getInt(
                    context.getString(R.string.pref_key_voice_delay),
                    getDefaultVoiceDelay());
        } catch (Exception e) {
        }
        return voiceDelay;
    }

    static synchronized TimePeriod getSuppressionTime(Context context, int index) {

        TimePeriod result = null;
        try {
            String key = getSuppressionTimeKey(context, index);
            // Returns null when the key is unset or when parsing throws. Callers must handle null.
            String value = getPreferences(context).getString(key, null);
            if (value != null) {
                result = TimePeriod.parse(value);
            }
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
        }

        return result;
    }

    public static synchronized int getVoiceDelay2(Context context) {
        int voiceDelay2 = 0;
        try {
            // Both an unset key and a failed read give 0.
            voiceDelay2 = getPreferences(context).getInt(
                    context.getString(R.string.pref_key_voice_delay_2), 0);
        } catch (Exception e) {
        }
        return voiceDelay2;
    }

    /**
     * 指定した一覧表示順を持つアラームのインデックスを取得する。
     * 
     * @param context コンテキスト
     * @param order 一覧表示順
     * @return アラームのインデックス。該当するアラームがない場合は -1
     */
    private synchronized static int findAlarmListPosition(Context context, int order) {

        try {
            SharedPreferences preferences = getPreferences(context);
            // Slots are scanned in index order, so if two slots share an order, the lowest index
            // is returned. Unset keys read -1, so they never match a valid order.
            for (int i = 0; i < AppPrefs.ALARM_COUNT; i++) {
                int idOrder =
                        preferences.getInt(
                                getStringWithId(context, R.string.pref_key_alarm_list_order_format, i),
                                -1);
                if (idOrder == order) {
                    return i;
                }
            }
        } catch (Exception e) {
            AppLog.debug("MainPref", e);
        }
        // Also reached after an exception, which is logged first.
        return -1;
    }

    /**
     * ウィジェットのラベルの表示方法を取得する。
     * 
     * @param context Context
     * @return ウィジェットのラベルの表示方法（「voiceclock」, 「time」, 「time24」, 「none」
     *         のいずれかの文字列）
     */
    public static synchronized String getWidgetLabelStyle(Context context) {
        String labelStyle = "voiceclock";
        try {
            // An unset key gives "time", while a failed read leaves "voiceclock", so the two
            // fallbacks differ.
            labelStyle = getPreferences(context).getString(
                    context.getString(R.string.pref_key_widget_label_style), "time");
        } catch (Exception e) {
        }
        return labelStyle;
    }

    /**
     * ウィジェットの背景を無効にするか否かを返す。
     * 
     * @param context Context
     * @return 無効にする場合は true, 有効（背景あり）にする場合は false
     */
    public static synchronized boolean isWidgetBackgroundDisabled(Context context) {
        boolean isBackgroundDisabled = false;
        try {
            // Both an unset key and a failed read give false.
            isBackgroundDisabled = getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_disable_widget_background),
                    false);
        } catch (Exception e) {
        }
        return isBackgroundDisabled;
    }

    /**
     * ウィジェットで小さいアイコンを使用するか否か
     * 
     * @param context Context
     * @return 小さいアイコンを使用する場合は true, 使用しない場合は false
     */
    public static synchronized boolean isWidgetUsingSmallIcon(Context context) {
        boolean isUsingSmallIcon = false;
        try {
            // Both an unset key and a failed read give false.
            isUsingSmallIcon = getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_widget_using_small_icon),
                    false);
        } catch (Exception e) {
        }
        return isUsingSmallIcon;
    }

    public static synchronized boolean isWidgetUpdateExactly(Context context) {
        boolean isUpdateExactly = false;
        try {
            // Both an unset key and a failed read give false.
            isUpdateExactly = getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_widget_update_exactly),
                    false);
        } catch (Exception e) {
        }
        return isUpdateExactly;
    }

    public static synchronized int getClockReadingMode(Context context) {
        // There is no catch, so an exception reaches the caller. An unset key gives 0.
        return getPreferences(context).getInt(
                context.getString(R.string.pref_key_clock_reading_mode),
                0);
    }

    public static synchronized boolean isNoticeSound(Context context) {
        try {
            // An unset key gives true, while an exception gives false.
            return getPreferences(context).getBoolean(
                    context.getString(R.string.pref_key_notice_sound),
                    true);
        } catch (Exception e) {
        }
        return false;
    }

    public static synchronized String getNoticeSoundType(Context context) {
        // The unset default "2" is one of the keys in noticeSoundIds, so getNoticeSoundResId gives
        // a non-zero resource until another type is stored.
        return getPreferences(context).getString(
                context.getString(R.string.pref_key_notice_sound_type),
                "2");
    }

    public static synchronized int getNoticeSoundResId(Context context) {
        try {
            // Combines getNoticeSoundType and the map lookup. Any failure is logged as an error
            // and yields 0.
            return getNoticeSoundResourceId(getNoticeSoundType(context));
        } catch (Exception e) {
            AppLog.error("MainPref", e);
        }
        return 0;
    }

}
