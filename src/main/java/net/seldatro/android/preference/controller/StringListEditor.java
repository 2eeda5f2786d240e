/*
 * Edits a string preference chosen from a list. Subclasses must make setupState store a
 * StringListEditor.State with the option values, because showDialog and onResultOk cast this.state
 * to that type; the base setupState stores only a key. The dialog returns a position, which
 * onResultOk maps through the saved values.
 */
package net.seldatro.android.preference.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import net.seldatro.android.preference.view.StringListPreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 選択肢から文字列の値を選ぶ設定を、一つ選択のダイアログで編集します。
 * 状態 (キーと選択肢の値) はサブクラスの setupState で用意します。
 */
public abstract class StringListEditor extends PreferenceEditor {
    /**
     * 編集中の設定の状態。選択肢の値を持ちます。
     */
    public static class State extends PreferenceEditor.State {
        /**
         * Its own CREATOR makes unparceling rebuild this subclass, so the values survive a
         * restore.
         */
        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };

        /**
         * 選択肢の値
         */
        public String[] values;

        public State() {
        }

        /**
         * Parcel から状態を復元します。
         */
        protected State(Parcel in) {
            super(in);
            // Read after the key, in the order writeToParcel uses.
            this.values = in.createStringArray();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeStringArray(this.values);
        }
    }

    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント
     * @param preferences プリファレンス
     * @param requestCode ダイアログの結果を見分けるリクエストコード
     */
    public StringListEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    /**
     * ダイアログに表示する選択肢の名前を返します。既定では設定項目の選択肢の名前です。
     *
     * @param preferenceView 設定項目
     * @return 選択肢の名前
     */
    protected String[] getSelectorLabels(StringListPreferenceView preferenceView) {
        // An overridable hook: the labels may differ from the view's own, but must line up with
        // the values by position.
        return preferenceView.getLabels();
    }

    /**
     * 選択肢を、現在の値を選んだ状態で表示します。
     */
    @Override
    protected void showDialog(ValuePreferenceView view) {
        StringListPreferenceView listView = (StringListPreferenceView) view;
        // The stored string is matched against the option values to choose the checked row.
        showListDialog(view, getSelectorLabels(listView), ((State) this.state).values, listView.getValue(this.preferences));
    }

    /**
     * 選ばれた位置の値を保存します。
     */
    @Override
    protected void onResultOk(int requestCode, Intent data) {
        String[] values = ((State) this.state).values;
        int which = data.getIntExtra("DialogBase.which", -1);
        if (which >= 0 && which < values.length) {
            // For values {"low", "high"} and which 1, this saves "high"; -1 from a missing
            // position, or any index past the end, saves nothing.
            this.preferences.edit().putString(this.state.key, values[which]).apply();
        }
    }
}
