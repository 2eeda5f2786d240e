/*
 * Holds the time-signal settings (on/off, interval, sleep-mode and on-call flags, and the
 * suppression time slots) as a value object carried between stored preferences and backup JSON.
 * fromPreferences and saveToPreferences go through AppPrefs. fromJson and toJson use the same
 * preference keys resolved from string resources, with suppression slots nested in a
 * "suppression_list" array whose per-entry keys depend on slot index. PreferenceFileConverter
 * calls toJson on export, and fromJson followed by saveToPreferences on import.
 */
package net.seldatro.android.voiceclock.common.prefs;

import android.content.Context;

import java.util.ArrayList;

import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 時報設定クラス
 */
class TimeSignalPreferences {
    /**
     * 時報を有効にするか
     */
    private boolean enabled;
    /**
     * 時報間隔(ミリ秒)
     */
    private int intervalMillis;
    /**
     * スリープモード時は時報を無効にする
     */
    private boolean disableOnSleepMode;
    /**
     * 通話中も時報を有効にする
     */
    private boolean enableOnCall;
    /**
     * 時報の抑制時間設定
     */
    private SuppressionEntry[] suppressionList;

    /**
     * (アプリ内)保存された設定からインスタンスを作成する
     *
     * @param context コンテキスト
     * @return 設定
     */
    static TimeSignalPreferences fromPreferences(Context context) {
        TimeSignalPreferences preferences = new TimeSignalPreferences();
        preferences.enabled = AppPrefs.isTimeSignalEnabled(context);
        preferences.intervalMillis = AppPrefs.getTimeSignalInterval(context);
        preferences.disableOnSleepMode = AppPrefs.isTimeSignalDisabledOnSleepMode(context);
        preferences.enableOnCall = AppPrefs.isTimeSignalEnabledOnCall(context);

        // The array always holds exactly Constants.SUPPRESSION_TIME_COUNT entries, one per slot in
        // slot order, so toJson writes that many JSON entries.
        ArrayList<SuppressionEntry> list = new ArrayList<>(Constants.SUPPRESSION_TIME_COUNT);
        for (int i = 0; i < Constants.SUPPRESSION_TIME_COUNT; i ++){
            SuppressionEntry entry = new SuppressionEntry();
            entry.enabled = AppPrefs.isSuppressionTimeEnabled(context, i);
            entry.value = AppPrefs.getSuppressionTime(context, i);
            list.add(entry);
        }
        preferences.suppressionList = list.toArray(new SuppressionEntry[list.size()]);

        return preferences;
    }

    /**
     * 時報設定を JSON から読み込む
     *
     * @param context コンテキスト
     * @param json    JSON
     * @return 設定
     * @throws JSONException JSONが不正なフォーマットの場合
     */
    static TimeSignalPreferences fromJson(Context context, JSONObject json) throws JSONException {
        TimeSignalPreferences preferences = new TimeSignalPreferences();
        // Absent or non-boolean flags default to false.
        preferences.enabled = json.optBoolean(context.getString(R.string.pref_key_time_signal), false);
        // The default is 30 minutes (1,800,000 ms), clamped to between 1 minute (60,000) and 24
        // hours (86,400,000). Example: a stored 30000 becomes 60000.
        preferences.intervalMillis = PreferenceFileConverter.optIntInRange(json,
                context.getString(R.string.pref_key_time_signal_interval), 30 * 60 * 1000, 60 * 1000, 24 * 60 * 60 * 1000);
        preferences.disableOnSleepMode = json.optBoolean(
                context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode), false);
        preferences.enableOnCall = json.optBoolean(
                context.getString(R.string.pref_key_time_signal_enable_on_call), false);
        // An absent, non-array or empty list leaves suppressionList null. saveToPreferences then
        // leaves every stored suppression slot unchanged.
        JSONArray list = json.optJSONArray("suppression_list");
        if (list != null && list.length() > 0){
            int size = Constants.SUPPRESSION_TIME_COUNT;
            ArrayList<SuppressionEntry> entryList = new ArrayList<>(size);
            // The result always has SUPPRESSION_TIME_COUNT entries. JSON entries beyond that count
            // are ignored, and missing ones are padded with disabled entries whose value is null.
            for (int i = 0; i < size; i++) {
                if (i < list.length()) {
                    JSONObject entryJson = list.getJSONObject(i);
                    SuppressionEntry entry = new SuppressionEntry();
                    // Entry keys embed the slot index i, so an entry's position in the array must
                    // match the slot it was exported from, or its keys are not found.
                    entry.enabled = entryJson.optBoolean(AppPrefs.getSuppressionTimeEnabledKey(context, i), false);
                    try {
                        // Any exception from parsing a missing, null or malformed time is
                        // swallowed and leaves value null, so one bad entry does not abort the
                        // import.
                        entry.value = TimePeriod.parse(PreferenceFileConverter.optStringOrDefault(entryJson,
                                AppPrefs.getSuppressionTimeKey(context, i), null));
                    } catch (Exception ignored) {
                        entry.value = null;
                    }
                    entryList.add(entry);
                } else {
                    entryList.add(new SuppressionEntry());
                }
            }
            preferences.suppressionList =
                    entryList.toArray(new SuppressionEntry[entryList.size()]);
        }
        return preferences;
    }

    /**
     * 時報設定をアプリに保存する
     *
     * @param context     コンテキスト
     * @param preferences 時報設定
     */
    static void saveToPreferences(Context context, TimeSignalPreferences preferences) {
        AppPrefs.setTimeSignalEnabled(context, preferences.enabled);
        // The interval is stored in string form, for example 1800000 becomes "1800000".
        AppPrefs.setTimeSignalInterval(context, String.valueOf(preferences.intervalMillis));
        AppPrefs.setTimeSignalDisabledOnSleepMode(context, preferences.disableOnSleepMode);
        AppPrefs.setTimeSignalEnabledOnCall(context, preferences.enableOnCall);
        if(preferences.suppressionList != null && preferences.suppressionList.length > 0){
            for(int i = 0;i < preferences.suppressionList.length; i++){
                SuppressionEntry entry = preferences.suppressionList[i];
                AppPrefs.setSuppressionTimeEnabled(context, i, entry.enabled);
                // A null value leaves that slot's stored time as it was, while its enabled flag is
                // still overwritten. Padded entries from fromJson therefore disable the slot but
                // keep its old time.
                if(entry.value != null){
                    AppPrefs.saveSuppressionTime(context, i, entry.value);
                }
            }
        }
    }

    /**
     * 時報設定をJSONにする
     *
     * @param context     コンテキスト
     * @param preferences 時報設定
     * @param json        JSON（出力先）
     * @throws JSONException 生成エラー
     */
    static void toJson(Context context, TimeSignalPreferences preferences, JSONObject json)
            throws JSONException {
        json.put(context.getString(R.string.pref_key_time_signal), preferences.enabled);
        json.put(context.getString(R.string.pref_key_time_signal_interval),
                preferences.intervalMillis);
        json.put(context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode),
                preferences.disableOnSleepMode);
        json.put(context.getString(R.string.pref_key_time_signal_enable_on_call),
                preferences.enableOnCall);
        // A null or empty list omits "suppression_list" entirely, which fromJson reads back as no
        // suppression data.
        if(preferences.suppressionList != null && preferences.suppressionList.length > 0){
            JSONArray list = new JSONArray();
            for(int i = 0; i < preferences.suppressionList.length; i++){
                SuppressionEntry entry = preferences.suppressionList[i];
                JSONObject entryJson = new JSONObject();
                entryJson.put(AppPrefs.getSuppressionTimeEnabledKey(context, i),
                        entry.enabled);
                // Written with toString and read back with TimePeriod.parse, so the two forms must
                // stay compatible. A null value is kept as an explicit JSON null.
                String timeJson = entry.value != null ? entry.value.toString() : null;
                PreferenceFileConverter.putNullableString(entryJson, AppPrefs.getSuppressionTimeKey(context, i),
                        timeJson);
                list.put(entryJson);
            }
            json.put("suppression_list", list);
        }
    }

    /**
     * 時報の抑制時間設定
     */
    private static class SuppressionEntry{
        /**
         * 有効無効
         */
        boolean enabled = false;
        /**
         * 抑制時間
         */
        TimePeriod value = null;
    }
}
