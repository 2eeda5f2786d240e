/*
 * Edits an integer preference with a number picker. showDialog opens the picker bounded by the
 * state's minimum and maximum and preset to the stored value. onResultOk writes the picked number
 * back under the same key. Both rely on a State already filled by the base NumberEditor.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Intent;
import android.content.SharedPreferences;

import net.seldatro.android.dialog.NumberPickerDialog;
import net.seldatro.android.preference.controller.NumberEditor;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 整数値の設定を編集する
 */
public class IntValueEditor extends NumberEditor {
    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント。getContext() で操作対象の Context を取得
     * @param preferences プリファレンス
     * @param requestCode プリファレンス更新の起動元識別用リクエストコード
     */
    public IntValueEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    protected void onResultOk(int requestCode, Intent data) {
        // When the result carries no input value, the state's default is stored instead.
        int value = data.getIntExtra("inputValue", ((State) state).defaultValue);
        preferences.edit()
                .putInt(state.key, value)
                .apply();
    }

    @Override
    protected void showDialog(ValuePreferenceView view) {
        NumberPickerDialog.Builder builder = new NumberPickerDialog.Builder(fragment, requestCode);
        builder.setTitle(view.getTitle())
                .setMinValue(((State) state).minValue)
                .setMaxValue(((State) state).maxValue)
                .setValue(preferences.getInt(state.key, ((State) state).defaultValue))
                .show();
    }
}
