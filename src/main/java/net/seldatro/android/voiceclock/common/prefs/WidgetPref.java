/*
 * Carries the widget display settings between stored app preferences and a JSONObject. load reads
 * them through AppPrefs and save writes them back. fromJson falls back to defaults for missing
 * keys, and toJson writes all four keys.
 */
package net.seldatro.android.voiceclock.common.prefs;

import android.content.Context;

import net.seldatro.android.res.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ウィジェットパラメータ
 */
class WidgetPref {
    /** ウィジェットラベル表示タイプ */
    private String labelStyle;

    /** 背景無効 */
    private boolean disableBackground;

    /** 小さいアイコンを使う */
    private boolean useSmallIcon;

    /** 更新の正確性を重視 */
    private boolean updateExactly;

    /**
     * 現在のアプリ設定値を読み込む
     * @param context コンテキスト
     */
    static WidgetPref load(Context context) {
        WidgetPref widgetPref = new WidgetPref();
        // Copies the stored values as they are, with no checks.
        widgetPref.labelStyle = AppPrefs.getWidgetLabelStyle(context);
        widgetPref.disableBackground = AppPrefs.isWidgetBackgroundDisabled(context);
        widgetPref.useSmallIcon = AppPrefs.isWidgetUsingSmallIcon(context);
        widgetPref.updateExactly = AppPrefs.isWidgetUpdateExactly(context);

        return widgetPref;
    }

    /**
     * JSONオブジェクトからWidgetPrefへの変換
     * @param context コンテキスト
     * @param jsonObject JSONObject
     * @return WidgetPref
     */
    static WidgetPref fromJson(Context context, JSONObject jsonObject) {
        WidgetPref widgetPref = new WidgetPref();

        // Only "voiceclock", "time", "time24" or "none" are accepted, with "voiceclock" as the
        // fallback.
        widgetPref.labelStyle = PreferenceFileConverter.optStringInList(jsonObject,
                context.getString(R.string.pref_key_widget_label_style),
                "voiceclock",
                new String[]{"voiceclock", "time", "time24", "none"});

        // All three flags default to false when their key is absent.
        widgetPref.disableBackground = jsonObject.optBoolean(context.getString(R.string.pref_key_disable_widget_background), false);
        widgetPref.useSmallIcon = jsonObject.optBoolean(context.getString(R.string.pref_key_widget_using_small_icon), false);
        widgetPref.updateExactly = jsonObject.optBoolean(context.getString(R.string.pref_key_widget_update_exactly), false);

        return widgetPref;
    }

    /**
     * WidgetPrefをもとにアプリ設定値を更新する
     * @param context コンテキスト
     * @param widgetPref 更新するWidgetPref
     */
    static void save(Context context, WidgetPref widgetPref) {
        // Writes each field through its AppPrefs setter, in the order load reads them.
        AppPrefs.setWidgetLabelStyle(context, widgetPref.labelStyle);
        AppPrefs.setWidgetBackgroundDisabled(context, widgetPref.disableBackground);
        AppPrefs.setWidgetUsingSmallIcon(context, widgetPref.useSmallIcon);
        AppPrefs.setWidgetUpdateExactly(context, widgetPref.updateExactly);
    }

    /**
     * WidgetPrefからJSONObjectへの変換
     * @param context コンテキスト
     * @param widgetPref 変換WidgetPref（内容は変更されない）
     * @param targetJsonObject 変換先(すべての要素が出力される)
     */
    static void toJson(Context context, WidgetPref widgetPref, JSONObject targetJsonObject) throws JSONException {
        // The label style goes through putNullableString, unlike the three flags below, which are
        // put directly.
        PreferenceFileConverter.putNullableString(targetJsonObject,
                context.getString(R.string.pref_key_widget_label_style),
                widgetPref.labelStyle);

        targetJsonObject.put(context.getString(R.string.pref_key_disable_widget_background),
                widgetPref.disableBackground);

        targetJsonObject.put(context.getString(R.string.pref_key_widget_using_small_icon),
                widgetPref.useSmallIcon);

        targetJsonObject.put(context.getString(R.string.pref_key_widget_update_exactly),
                widgetPref.updateExactly);
    }
}
