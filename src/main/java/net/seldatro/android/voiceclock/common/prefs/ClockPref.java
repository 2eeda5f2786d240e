/*
 * Carries the clock voice and notice settings between the app's stored preferences and a
 * JSONObject. load reads each value through AppPrefs getters, and save writes them back through
 * the matching setters. fromJson reads each key from JSON and falls back to a default when it is
 * missing. toJson writes every field under the same resource-string keys. Pairing load with
 * toJson, or fromJson with save, moves the eight settings between the two forms.
 */
package net.seldatro.android.voiceclock.common.prefs;

import android.content.Context;

import net.seldatro.android.res.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 時計関連パラメータ
 */
class ClockPref {
    /** 時報音声出力音声ストリームタイプ */
    private int streamType;

    /** 時計読み上げ方式 */
    private int readingMode;

    /** 音声出力方式 */
    private int playerVersion;

    /** 音声開始遅延時間 */
    private int voiceDelay;

    /** 音声開始遅延時間 (読み上げ方式対応) */
    private int voiceDelayOffset;

    /** サイレントモード時は通知を行わない */
    private boolean autoSilentMode;

    /** 通知音を鳴らす */
    private boolean noticeSound;

    /** 通知音の種類 */
    private String noticeSoundType;

    /**
     * 現在のアプリ設定値を読み込む
     * @param context コンテキスト
     */
    static ClockPref load(Context context) {
        // Fills a fresh instance straight from the current preferences, with no range checks of
        // its own.
        ClockPref clockPref = new ClockPref();

        clockPref.streamType = AppPrefs.getClockStreamType(context);
        clockPref.readingMode = AppPrefs.getClockReadingMode(context);
        clockPref.playerVersion = AppPrefs.getPlayerVersion(context);
        clockPref.voiceDelay = AppPrefs.getVoiceDelay(context);
        // voiceDelayOffset is stored through the getVoiceDelay2 and setVoiceDelay2 pair, under the
        // pref_key_voice_delay_2 key in JSON.
        clockPref.voiceDelayOffset = AppPrefs.getVoiceDelay2(context);
        clockPref.autoSilentMode = AppPrefs.isAutoSilentMode(context);
        clockPref.noticeSound = AppPrefs.isNoticeSound(context);
        clockPref.noticeSoundType = AppPrefs.getNoticeSoundType(context);

        return clockPref;
    }

    /**
     * JSONオブジェクトからClockPrefへの変換
     * @param context コンテキスト
     * @param jsonObject JSONObject
     * @return ClockPref
     */
    static ClockPref fromJson(Context context, JSONObject jsonObject) {
        ClockPref clockPref = new ClockPref();

        // Fallback 0, range 0..3.
        clockPref.streamType = PreferenceFileConverter.optIntInRange(jsonObject,
                context.getString(R.string.pref_key_clock_stream_type),
                0,
                0,
                3);

        // Fallback 0, range 0..2.
        clockPref.readingMode = PreferenceFileConverter.optIntInRange(jsonObject,
                context.getString(R.string.pref_key_clock_reading_mode),
                0,
                0,
                2);

        // Fallback 1, range 0..1.
        clockPref.playerVersion = PreferenceFileConverter.optIntInRange(jsonObject,
                context.getString(R.string.pref_key_player_version),
                1,
                0,
                1);

        // Delay falls back to 0 within 0..1000. The offset on the next statement also falls back
        // to 0 but may be negative, within -200..200.
        clockPref.voiceDelay = PreferenceFileConverter.optIntInRange(jsonObject,
                context.getString(R.string.pref_key_voice_delay),
                0,
                0, 1000);
        clockPref.voiceDelayOffset = PreferenceFileConverter.optIntInRange(jsonObject,
                context.getString(R.string.pref_key_voice_delay_2),
                0,
                -200, 200);

        // Both flags default to true when their key is absent.
        clockPref.autoSilentMode = jsonObject.optBoolean(
                context.getString(R.string.pref_key_auto_silent_mode),
                true);

        clockPref.noticeSound = jsonObject.optBoolean(
                context.getString(R.string.pref_key_notice_sound),
                true);

        // Only "", "1" or "2" are taken, with "2" as the fallback.
        clockPref.noticeSoundType = PreferenceFileConverter.optStringInList(jsonObject,
                context.getString(R.string.pref_key_notice_sound_type),
                "2",
                new String[]{"", "1", "2"});

        return clockPref;
    }

    /**
     * ClockPrefをもとにアプリ設定値を更新する
     * @param context コンテキスト
     * @param clockPref 更新するClockPref
     */
    static void save(Context context, ClockPref clockPref) {
        // Writes each field through its AppPrefs setter, in the order load reads them.
        AppPrefs.setClockStreamType(context, clockPref.streamType);
        AppPrefs.setClockReadingMode(context, clockPref.readingMode);
        AppPrefs.setPlayerVersion(context, clockPref.playerVersion);
        AppPrefs.setVoiceDelay(context, clockPref.voiceDelay);
        AppPrefs.setVoiceDelay2(context, clockPref.voiceDelayOffset);
        AppPrefs.setAutoSilentMode(context, clockPref.autoSilentMode);
        AppPrefs.setNoticeSound(context, clockPref.noticeSound);
        // A null sound type is stored as an empty string, one of the values fromJson accepts.
        AppPrefs.setNoticeSoundType(context,
                (clockPref.noticeSoundType != null ? clockPref.noticeSoundType : ""));
    }

    /**
     * ClockPrefからJSONObjectへの変換
     * @param context コンテキスト
     * @param clockPref 変換ClockPref（内容は変更されない）
     * @param targetJsonObject 変換先(すべての要素が出力される)
     */
    static void toJson(Context context, ClockPref clockPref,
                       JSONObject targetJsonObject) throws JSONException {
        // Keys are plain resource strings, unlike the per-index format keys used for alarms.
        targetJsonObject.put(context.getString(R.string.pref_key_clock_stream_type),
                clockPref.streamType);
        targetJsonObject.put(context.getString(R.string.pref_key_clock_reading_mode),
                clockPref.readingMode);
        targetJsonObject.put(context.getString(R.string.pref_key_player_version),
                clockPref.playerVersion);

        targetJsonObject.put(context.getString(R.string.pref_key_voice_delay), clockPref.voiceDelay);
        targetJsonObject.put(context.getString(R.string.pref_key_voice_delay_2), clockPref.voiceDelayOffset);

        targetJsonObject.put(context.getString(R.string.pref_key_auto_silent_mode), clockPref.autoSilentMode);
        targetJsonObject.put(context.getString(R.string.pref_key_notice_sound), clockPref.noticeSound);

        // A null sound type is written as "" so the key is always present.
        targetJsonObject.put(context.getString(R.string.pref_key_notice_sound_type),
                (clockPref.noticeSoundType != null ? clockPref.noticeSoundType : ""));
    }
}
