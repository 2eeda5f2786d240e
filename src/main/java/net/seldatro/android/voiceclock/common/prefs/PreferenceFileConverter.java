/*
 * Backs up and restores the app's settings as one JSON file. save reads the stored general,
 * widget, time-signal and alarm settings through each section's toJson, adds the metadata fields
 * and writes the result. load parses the file and passes it to importJson, which builds every
 * section before saving any. read parses the same file format but only returns version, creation
 * time and memo, without touching stored settings. The static opt and put helpers are
 * package-level so section classes such as TimeSignalPreferences share the same default, clamping
 * and null handling.
 */
package net.seldatro.android.voiceclock.common.prefs;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences をファイル（JSON フォーマット）から読み書きする
 */
public class PreferenceFileConverter {
    /**
     * コンテキスト
     */
    private final Context context;

    /**
     * Every instance method needs the context to load or save settings and to resolve preference
     * keys. read and loadJsonObject are static and work without an instance.
     */
    public PreferenceFileConverter(Context context) {
        this.context = context;
    }

    /**
     * JSONObject から、整数項目を取得する
     *
     * @param json         JSONObject
     * @param name         キー名
     * @param defaultValue デフォルト値
     * @param min          最小値
     * @param max          最大値
     * @return 値
     */
    static int optIntInRange(JSONObject json, String name, int defaultValue, int min, int max) {
        // optInt falls back to defaultValue when the key is absent or cannot be read as a number.
        // The clamp then applies to any value, the default included. Example with min 60000 and
        // max 86400000: 30 becomes 60000, and 100000000 becomes 86400000.
        int value = json.optInt(name, defaultValue);
        // min ～ max の範囲外のものは強制的に範囲内の値とする
        value = Math.max(Math.min(value, max), min);
        return value;
    }

    /**
     * JSONObject から文字列項目を取得する
     *
     * @param json         JSONObject
     * @param name         キー名
     * @param defaultValue デフォルト値
     * @return 値
     */
    static String optStringOrDefault(JSONObject json, String name, String defaultValue) {
        // A null validValues skips the membership check, so any string is accepted. An absent key
        // or an explicit JSON null still yields defaultValue.
        return optStringInList(json, name, defaultValue, null);
    }

    /**
     * JSONObject から文字列項目を取得する
     *
     * @param json         JSONObject
     * @param name         キー名
     * @param defaultValue デフォルト値
     * @param validValues  有効値集合({@code null}可)
     * @return 値
     */
    static String optStringInList(JSONObject json, String name, String defaultValue, String[] validValues) {
        String value;
        // isNull is true both for an absent key and for an explicit JSON null. Either way value
        // becomes defaultValue here.
        if (json.isNull(name)) {
            value = defaultValue;
        } else {
            // optString turns non-string values such as numbers or booleans into their text form,
            // so they reach the membership check as strings.
            value = json.optString(name, defaultValue);
        }
        if (validValues != null) {
            boolean valid = false;
            // 有効値に含まれるか調べる
            for (String v : validValues) {
                // Matching is exact and case-sensitive. Example: with validValues {"a","b"} and
                // stored "c", defaultValue is returned. defaultValue is returned even if it is not
                // in the list itself.
                if (v.equals(value)) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * JSONファイルから `BackupMetaData` を読み取る
     *
     * @param file 読み取り対象ファイル
     * @return `BackupMetaData`
     * @throws IOException   読み取りエラー時
     * @throws JSONException JSON解析エラー時
     */
    public static BackupMetaData read(File file) throws IOException, JSONException {
        // Goes through the same existence and size checks as load, but only the metadata fields
        // are parsed.
        return fromJson(loadJsonObject(file));
    }

    /**
     * JSONObject から `BackupMetaData` を読み込む
     *
     * @param json JSONObject
     * @return インスタンス
     * @throws JSONException JSONフォーマットが不正な場合
     */
    private static BackupMetaData fromJson(JSONObject json) throws JSONException {
        BackupMetaData model = new BackupMetaData();

        // version and time_created are required, and getInt/getLong throw JSONException when
        // either is missing. memo is optional, and optString gives the empty string when it is
        // absent.
        model.version = json.getInt("version");
        model.timestamp = json.getLong("time_created");
        model.memo = json.optString("memo");

        return model;
    }

    private JSONObject generalToJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Serializes the currently stored general settings, not any in-memory copy.
        ClockPref pref = ClockPref.load(context);
        ClockPref.toJson(context, pref, json);
        return json;
    }

    /**
     * `BackupMetaData` と設定全項目を JSONObject に書き込む
     *
     * @param json   JSONObject
     * @param config `BackupMetaData`
     * @throws JSONException JSONフォーマット生成エラー
     */
    private void toJson(JSONObject json, BackupMetaData config) throws JSONException {
        // These key names must match what fromJson and the section *FromJson methods read back, or
        // a restore silently skips that section.
        json.put("version", config.version);
        json.put("time_created", config.timestamp);
        json.put("memo", config.memo);
        json.put("general", generalToJson());
        json.put("app_widget", appWidgetToJson());
        json.put("time_signal", timeSignalToJson());
        json.put("alarms", alarmsToJson());
    }

    private JSONObject appWidgetToJson() throws JSONException {
        JSONObject json = new JSONObject();
        WidgetPref pref = WidgetPref.load(context);
        WidgetPref.toJson(context, pref, json);
        return json;
    }

    /**
     * JSONファイルから設定全項目をインポートする
     *
     * @param json インポートする項目を含むJSONObject
     * @throws JSONException JSONフォーマットエラー
     */
    private void importJson(JSONObject json) throws JSONException {
        // Sections are parsed first, and a JSONException from the time-signal or alarm parsing is
        // thrown before any save call runs. A malformed file therefore leaves stored settings
        // unchanged. A section whose key is missing comes back null and its stored values are
        // kept.
        AppLog.debug("PreferenceFileConverter", "importJson: start");
        // 一度すべての項目を読み込んでから保存する
        ClockPref generalPreferences = generalFromJson(json);
        WidgetPref appWidgetPreferences = appWidgetFromJson(json);
        TimeSignalPreferences timeSignalPreferences = timeSignalFromJson(json);
        AlarmPref[] alarms = alarmsFromJson(json);

        // 保存
        if (generalPreferences != null) {
            AppLog.debug("PreferenceFileConverter", "importJson: GeneralPreferences");
            ClockPref.save(context, generalPreferences);
        }
        if (appWidgetPreferences != null) {
            AppLog.debug("PreferenceFileConverter", "importJson: AppWidgetPreferences");
            WidgetPref.save(context, appWidgetPreferences);
        }
        if (timeSignalPreferences != null) {
            AppLog.debug("PreferenceFileConverter", "importJson: TimeSignalPreferences");
            TimeSignalPreferences.saveToPreferences(context, timeSignalPreferences);
        }
        if (alarms != null) {
            // アラーム 20 件分を保存する（JSONに無い分は初期値）
            for (int i = 0; i < 20; i++) {
                AppLog.debug("PreferenceFileConverter", "importJson: AlarmPreferences[" + i + "]");
                AlarmPref alarm;
                // Exactly 20 alarm slots are written whenever the array is present. Example: a
                // file with 3 alarms fills slots 0–2 and resets 3–19 to new AlarmPref defaults. An
                // empty array resets all 20, and entries past index 19 are ignored.
                if (i < alarms.length) {
                    alarm = alarms[i];
                } else {
                    alarm = new AlarmPref();
                }
                AppPrefs.saveAlarm(context, i, alarm);
            }
        }
    }

    /**
     * JSONObjectにNullableな文字列をnullを考慮して設定する
     *
     * @param json  JSONObject（登録先）
     * @param name  キー名
     * @param value 値（nullを許容）
     * @throws JSONException JSON生成エラー
     */
    static void putNullableString(JSONObject json, String name, String value) throws JSONException {
        // JSONObject.NULL keeps the key present with an explicit null. optStringInList's isNull
        // check then turns it back into the default on import.
        json.put(name, value != null ? value : JSONObject.NULL);
    }

    private ClockPref generalFromJson(JSONObject json) {
        ClockPref generalPreferences = null;
        // optJSONObject returns null both for an absent key and for a non-object value, so either
        // case skips the section instead of failing.
        JSONObject generalJson = json.optJSONObject("general");
        if (generalJson != null) {
            generalPreferences = ClockPref.fromJson(context, generalJson);
        }
        return generalPreferences;
    }

    private JSONObject timeSignalToJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Reads the stored values at export time, as the other section serializers do.
        TimeSignalPreferences timeSignalPreferences = TimeSignalPreferences.fromPreferences(context);
        TimeSignalPreferences.toJson(context, timeSignalPreferences, json);
        return json;
    }

    /**
     * 指定したファイルを、JSONObject として読み込む
     *
     * @param file JSONファイル
     * @return 読み取ったJSON
     * @throws IOException   読み取りエラー
     * @throws JSONException JSON解析エラー
     */
    private static JSONObject loadJsonObject(File file) throws IOException, JSONException {
        AppLog.debug("PreferenceFileConverter", "loadJsonObject: start. path = " + file.getAbsolutePath());
        // A missing path or a directory raises FileNotFoundException. An empty file or one over 4
        // MiB (4,194,304 bytes) raises IOException before any bytes are read.
        if (!file.exists() || !file.isFile()) {
            throw new FileNotFoundException("File not found");
        } else if (file.length() == 0 || file.length() > 4 * 1024 * 1024) {
            throw new IOException("Unexpected file size");
        } else {
            // 読み取る
            String json = FileUtils.readText(file, "UTF-8");
            // Throws JSONException if the text is not a JSON object, for example a top-level
            // array.
            return new JSONObject(json);
        }
    }

    private TimeSignalPreferences timeSignalFromJson(JSONObject json) throws JSONException {
        TimeSignalPreferences timeSignalPreferences = null;
        JSONObject timeSignalJson = json.optJSONObject("time_signal");
        if (timeSignalJson != null) {
            timeSignalPreferences = TimeSignalPreferences.fromJson(context, timeSignalJson);
        }
        return timeSignalPreferences;
    }

    private JSONArray alarmsToJson() throws JSONException {
        // Each alarm's array position is passed as its index. alarmsFromJson passes the same
        // position back, so order in the array determines the slot.
        AlarmPref.NextAlarmTime[] alarms = AppPrefs.loadAlarms(context, false);
        JSONArray json = new JSONArray();
        for (int i = 0; i < alarms.length; i++) {
            JSONObject alarmJson = new JSONObject();
            AlarmPref.toJson(context, alarms[i], i, alarmJson);
            json.put(alarmJson);
        }
        return json;
    }

    private WidgetPref appWidgetFromJson(JSONObject json) {
        WidgetPref pref = null;
        JSONObject appWidgetJson = json.optJSONObject("app_widget");
        if (appWidgetJson != null) {
            pref = WidgetPref.fromJson(context, appWidgetJson);
        }
        return pref;
    }

    /**
     * JSONObject から AlarmPreferences[] を読み込む
     *
     * @param json JSONObject
     * @return 結果
     * @throws JSONException JSONフォーマットが不正な場合
     */
    private AlarmPref[] alarmsFromJson(JSONObject json) throws JSONException {
        ArrayList<AlarmPref> alarms = null;
        // An absent or non-array "alarms" value returns null, which leaves stored alarms
        // untouched. An element that is not an object makes getJSONObject throw, aborting the
        // whole import.
        JSONArray alarmsJson = json.optJSONArray("alarms");
        if (alarmsJson != null) {
            int length = alarmsJson.length();
            alarms = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject alarmJson = alarmsJson.getJSONObject(i);
                AlarmPref alarm = AlarmPref.fromJson(context, alarmJson, i);
                alarms.add(alarm);
            }
            return alarms.toArray(new AlarmPref[0]);
        } else {
            return null;
        }
    }

    /**
     * 設定をファイルに保存する
     *
     * @param file   保存先ファイル
     * @param config `BackupMetaData`
     * @throws IOException   ファイルI/Oエラー
     * @throws JSONException JSONフォーマット生成エラー
     */
    public void save(File file, BackupMetaData config) throws IOException, JSONException {
        // The full JSON is built before the file is touched, so a JSONException while gathering
        // settings leaves any existing file as it was.
        JSONObject json = new JSONObject();
        toJson(json, config);
        // 保存する
        if (file.exists() && !file.isFile()) {
            throw new IOException("Not file");
        }
        // An existing non-file path was rejected just above. An existing file is overwritten by
        // writeText, and only a missing one is created first.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException("Failed to create file");
            }
        }
        // toString(1) pretty-prints with one space of indentation per nesting level.
        FileUtils.writeText(file, "UTF-8", json.toString(1));
    }

    /**
     * 設定をファイルから読み込む
     *
     * @param file 復元元ファイル
     * @throws IOException   ファイルI/Oエラー
     * @throws JSONException JSONフォーマット解析エラー
     */
    public void load(File file) throws IOException, JSONException {
        // Sections absent from the file keep their current stored values, except that a present
        // alarm array always rewrites all 20 slots.
        importJson(loadJsonObject(file));
    }
}
