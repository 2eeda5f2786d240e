/*
 * Base of the dialog-based preference editors. A click calls setupState, which records the target
 * key (and any subclass data) in a parcelable State. It then calls showDialog, which opens a
 * dialog that reports back to the fragment under this editor's request code. The fragment must
 * pass its onActivityResult calls on to this editor; on OK with data and a State, onResultOk saves
 * the value under state.key. saveState and restoreState carry the State across recreation, because
 * the result can arrive after the editor is rebuilt.
 */
package net.seldatro.android.preference.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import net.seldatro.android.dialog.SingleChoiceDialog;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.SingleValuePreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 設定項目のクリックで編集ダイアログを開き、選ばれた値をプリファレンスに保存するエディタの基底クラスです。
 */
public abstract class PreferenceEditor implements PreferenceView.OnPreferenceClickListener {
    /**
     * 編集中の設定の状態。ダイアログの結果を受け取るまで保持します。
     */
    public static class State implements Parcelable {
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
         * 保存先のキー
         */
        public String key;

        public State() {
        }

        /**
         * Parcel から状態を復元します。
         */
        protected State(Parcel in) {
            this.key = in.readString();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so this returns 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
        }
    }

    /**
     * フラグメント。ダイアログの結果はこのフラグメントに返ります。
     */
    protected final android.support.v4.app.Fragment fragment;
    /**
     * プリファレンス
     */
    protected final SharedPreferences preferences;
    /**
     * リクエストコード
     */
    protected final int requestCode;
    /**
     * 編集中の設定の状態
     */
    protected State state = null;

    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント
     * @param preferences プリファレンス
     * @param requestCode ダイアログの結果を見分けるリクエストコード
     */
    public PreferenceEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    /**
     * リクエストコードを取得します。
     */
    protected int getRequestCode() {
        return requestCode;
    }

    /**
     * 設定項目のクリックで状態を用意し、編集ダイアログを表示します。
     */
    @Override
    public void onPreferenceClick(PreferenceView preference) {
        ValuePreferenceView view = (ValuePreferenceView) preference;
        // Order matters: showDialog and showListDialog read this.state, which setupState must fill
        // first.
        setupState(view);
        showDialog(view);
    }

    /**
     * 設定項目から編集の状態を用意します。既定では設定項目のキーだけを覚えます。
     *
     * @param view 設定項目
     */
    protected void setupState(ValuePreferenceView view) {
        this.state = new State();
        // The default requires a SingleValuePreferenceView; subclasses with other views override
        // this.
        this.state.key = ((SingleValuePreferenceView) view).getPreferenceKey();
    }

    /**
     * 編集ダイアログを表示します。
     *
     * @param view 設定項目
     */
    protected abstract void showDialog(ValuePreferenceView view);

    /**
     * 選択肢を、保存された値の位置を選んだ状態で一つ選択のダイアログに表示します。
     *
     * @param view    設定項目
     * @param labels  選択肢の名前
     * @param values  選択肢の値 (int[] または String[])
     * @param current 保存された値
     */
    protected void showListDialog(ValuePreferenceView view, String[] labels, Object values, Object current) {
        // The tag is the preference key, which identifies this setting in the result.
        new SingleChoiceDialog.Builder(this.fragment, getRequestCode())
                .setItems(labels)
                .setSelectedIndex(SingleValuePreferenceView.indexOf(values, current))
                .setTitle(view.getTitle())
                .setTag(this.state.key)
                .show();
    }

    /**
     * ダイアログで OK が押されたとき、選ばれた値を保存します。
     *
     * @param requestCode リクエストコード
     * @param data        ダイアログの結果
     */
    protected abstract void onResultOk(int requestCode, Intent data);

    /**
     * フラグメントの onActivityResult から呼び出します。
     *
     * @param requestCode リクエストコード
     * @param resultCode  処理結果の状態 (Activity の定数)
     * @param data        処理結果の情報
     * @return リクエストコードが一致した場合 true
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets several editors share one fragment: each ignores request codes that are not its
        // own.
        if (requestCode != getRequestCode()) {
            return false;
        }
        // Without a state (no click started this dialog here) there is no key to save under.
        if (resultCode == Activity.RESULT_OK && data != null && this.state != null) {
            onResultOk(requestCode, data);
        }
        // Returns true even for a cancel or missing data, meaning the code was recognized; nothing
        // is saved in those cases.
        return true;
    }

    /**
     * 編集の状態を返します。フラグメントの状態の保存に使います。
     */
    public Parcelable saveState() {
        // Returns null when no click has happened yet.
        return this.state;
    }

    /**
     * saveState で得た編集の状態を戻します。null も受け付けます。
     */
    public void restoreState(Parcelable state) {
        // The cast accepts a State or null; a subclass state keeps its subclass after restoring,
        // through its own CREATOR.
        this.state = (State) state;
    }
}
