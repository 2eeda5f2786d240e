/*
 * Edits a free-text preference. The base setupState records the key, showDialog opens a
 * TextInputDialog filled with the stored text, and on OK the typed text is saved.
 */
package net.seldatro.android.preference.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;

import net.seldatro.android.dialog.TextInputDialog;
import net.seldatro.android.preference.view.StringPreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 文字列の設定を、文字を入力するダイアログで編集します。
 */
public class StringPreferenceEditor extends PreferenceEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント
     * @param preferences プリファレンス
     * @param requestCode ダイアログの結果を見分けるリクエストコード
     */
    public StringPreferenceEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    /**
     * 保存された文字列を入力欄に入れてダイアログを表示します。
     */
    @Override
    protected void showDialog(ValuePreferenceView view) {
        // Relies on setupState having run already, so this.state.key is set for the tag.
        new TextInputDialog.Builder(this.fragment, getRequestCode())
                .setTitle(view.getTitle())
                .setText(((StringPreferenceView) view).getValue(this.preferences))
                .setInputType(InputType.TYPE_CLASS_TEXT)
                .setTag(this.state.key)
                .show();
    }

    @Override
    protected void onResultOk(int requestCode, Intent data) {
        // Saves the text exactly as typed, without trimming; TextInputDialog always puts
        // "inputText" in its result.
        this.preferences.edit().putString(this.state.key, data.getStringExtra("inputText")).apply();
    }
}
