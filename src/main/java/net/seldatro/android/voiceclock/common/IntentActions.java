package net.seldatro.android.voiceclock.common;

import android.content.Context;

/**
 * アプリ内部のBroadcast Intentのアクション文字列を生成するユーティリティクラス
 */
public class IntentActions {

    /**
     * Broadcast Intent用アクション文字列を生成します。
     *
     * @param type システム定義アクション名
     * @return アクション文字列
     */
    public static String actionName(Context context, String type) {
        // For example, package "a.b" and type "TimeSignal" give "a.b.action.TimeSignal".
        return context.getPackageName() + ".action." + type;
    }

    /**
     * 渡されたアクション文字列から、パッケージ名を除いた部分を抜き出します。
     *
     * @param action 文字列を抜き出す元のアクション文字列
     * @return 抜き出された文字列。action がnullの場合、nullを返します。
     */
    public static String simpleName(String action) {
        if (action == null) {
            return null;
        } else {
            final int dot = action.lastIndexOf('.');
            // "x.y.PlayerAlarm" gives "PlayerAlarm". A name without a dot is returned whole. An
            // empty name, or one ending in a dot, gives "".
            return dot < action.length() - 1 ? action.substring(dot + 1) : "";
        }
    }

    /**
     * 音声再生に関するAlarmか無しかを判定します。
     *
     * @param intentAction Intentのアクション文字列
     * @return 音声再生に関するAlarmの場合、true
     */
    public static boolean isPlayerAlarmAction(String intentAction) {
        // Only the last segment is compared, so any prefix before it is accepted.
        final String simpleName = simpleName(intentAction);
        return "PlayerAlarm".equals(simpleName) || "PlayerStopAlarm".equals(simpleName);
    }
}
