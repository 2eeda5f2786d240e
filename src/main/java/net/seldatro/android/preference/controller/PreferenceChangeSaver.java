/*
 * Writes each switch toggle straight to SharedPreferences under the switch's preference key.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;

import net.seldatro.android.preference.view.SwitchPreferenceView;

/**
 * スイッチで変更された値をプリファレンスに保存します。
 */
public class PreferenceChangeSaver implements SwitchPreferenceView.OnPreferenceChangeListener {
    /**
     * プリファレンス
     */
    private final SharedPreferences preferences;

    /**
     * コンストラクタ
     *
     * @param preferences 保存先のプリファレンス
     */
    public PreferenceChangeSaver(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * 新しい値を設定項目のキーに保存します。
     */
    @Override
    public void onPreferenceChange(SwitchPreferenceView view, boolean newValue) {
        // apply() updates the in-memory values at once and writes to disk in the background, so
        // change listeners on these preferences, such as a PreferenceViewUpdater, see the new
        // value.
        this.preferences.edit().putBoolean(view.getPreferenceKey(), newValue).apply();
    }
}
