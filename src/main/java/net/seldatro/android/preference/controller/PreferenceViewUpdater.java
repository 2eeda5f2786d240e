/*
 * Holds the preference rows and refreshes all of them from SharedPreferences. It does so once
 * through loadValues, and again on every change after startListening registers it. stopListening
 * must be given the same preferences object as startListening to undo the registration. clearViews
 * drops the rows.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;

import net.seldatro.android.preference.view.PreferenceView;

/**
 * 設定項目のViewをまとめて保持し、プリファレンスの値を表示に反映します。
 */
public class PreferenceViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * 設定項目のView
     */
    private PreferenceView[] views = new PreferenceView[0];

    /**
     * 表示を更新する設定項目のViewを設定します。
     */
    public void setPreferenceViews(PreferenceView[] views) {
        this.views = views;
    }

    /**
     * すべての設定項目の表示をプリファレンスの値で更新します。
     */
    public void loadValues(SharedPreferences prefs) {
        // The array starts empty, so calling this before setPreferenceViews or after clearViews
        // does nothing.
        for (PreferenceView view : this.views) {
            view.updateView(prefs);
        }
    }

    /**
     * プリファレンスの変更の監視を開始します。
     */
    public void startListening(SharedPreferences prefs) {
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * プリファレンスの変更の監視を終了します。
     */
    public void stopListening(SharedPreferences prefs) {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * 保持している設定項目のViewを解放します。
     */
    public void clearViews() {
        // An empty array rather than null keeps loadValues and change callbacks working after
        // clearing.
        this.views = new PreferenceView[0];
    }

    /**
     * プリファレンスが変更されたとき、すべての設定項目の表示を更新します。
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every view is refreshed: some rows show or enable themselves from more than one key.
        loadValues(sharedPreferences);
    }
}
