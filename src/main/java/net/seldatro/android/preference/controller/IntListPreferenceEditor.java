/*
 * Edits an integer preference chosen from a fixed list. A click records the key and the option
 * values in State. The list dialog then shows the labels with the stored value checked, and the
 * returned position is mapped back to a value. The values live in State because the dialog result
 * carries only a position, and State can be parceled to survive recreation.
 */
package net.seldatro.android.preference.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import net.seldatro.android.preference.view.IntListPreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 選択肢から整数の値を選ぶ設定を、一つ選択のダイアログで編集します。
 */
public class IntListPreferenceEditor extends PreferenceEditor {
    /**
     * 編集中の設定の状態。選択肢の値を持ちます。
     */
    public static class State extends PreferenceEditor.State {
        /**
         * Its own CREATOR makes unparceling rebuild this subclass, so the values come back after a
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
        public int[] values;

        public State() {
        }

        /**
         * Parcel から状態を復元します。
         */
        protected State(Parcel in) {
            super(in);
            // Read after the key, mirroring the order writeToParcel uses.
            this.values = in.createIntArray();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeIntArray(this.values);
        }
    }

    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント
     * @param preferences プリファレンス
     * @param requestCode ダイアログの結果を見分けるリクエストコード
     */
    public IntListPreferenceEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    /**
     * IntListPreferenceView のキーと選択肢の値を状態にします。
     */
    @Override
    protected void setupState(ValuePreferenceView view) {
        IntListPreferenceView listView = (IntListPreferenceView) view;
        State listState = new State();
        listState.key = listView.getPreferenceKey();
        // Captured now so onResultOk maps the position to the same array the dialog showed.
        listState.values = listView.getValues();
        this.state = listState;
    }

    /**
     * IntListPreferenceView の選択肢を、現在の値を選んだ状態で表示します。
     */
    @Override
    protected void showDialog(ValuePreferenceView view) {
        IntListPreferenceView listView = (IntListPreferenceView) view;
        // The checked row is found by matching the stored value against the option values.
        showListDialog(view, listView.getLabels(), ((State) this.state).values, listView.getValue(this.preferences));
    }

    /**
     * 選ばれた位置の値を保存します。
     */
    @Override
    protected void onResultOk(int requestCode, Intent data) {
        int[] values = ((State) this.state).values;
        // -1 stands for a missing "DialogBase.which", which the dialog leaves out when nothing was
        // chosen.
        int which = data.getIntExtra("DialogBase.which", -1);
        if (which >= 0 && which < values.length) {
            // For values {5, 10, 30} and which 1, this saves 10 under the key; positions out of
            // range save nothing.
            this.preferences.edit().putInt(this.state.key, values[which]).apply();
        }
    }
}
