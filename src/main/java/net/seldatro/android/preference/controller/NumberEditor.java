/*
 * Base for editors of bounded integer preferences. setupState copies the key, minimum, maximum and
 * default value from a NumberAndUnitPreferenceView into a parcelable State. Subclasses supply
 * showDialog and onResultOk, which read that State. Keeping the range in State lets it be saved
 * and restored with the editor, so a result that arrives after recreation still has its bounds.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;
import android.os.Parcel;

import net.seldatro.android.preference.view.NumberAndUnitPreferenceView;
import net.seldatro.android.preference.view.ValuePreferenceView;

/**
 * 範囲のある整数の設定を編集するエディタの基底クラスです。
 * ダイアログの表示と値の保存はサブクラスが行います。
 */
public abstract class NumberEditor extends PreferenceEditor {
    /**
     * 編集中の設定の状態。値の範囲と既定値を持ちます。
     */
    public static class State extends PreferenceEditor.State {
        /**
         * A separate CREATOR so a restored state is this subclass, with its range.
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
         * 最小値
         */
        public int minValue;
        /**
         * 最大値
         */
        public int maxValue;
        /**
         * 既定値
         */
        public int defaultValue;

        public State() {
        }

        /**
         * Parcel から状態を復元します。
         */
        protected State(Parcel in) {
            super(in);
            // Read in the order writeToParcel writes them, after the base key; changing one order
            // without the other mixes up the fields.
            this.minValue = in.readInt();
            this.maxValue = in.readInt();
            this.defaultValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.minValue);
            dest.writeInt(this.maxValue);
            dest.writeInt(this.defaultValue);
        }
    }

    /**
     * コンストラクタ
     *
     * @param fragment    フラグメント
     * @param preferences プリファレンス
     * @param requestCode ダイアログの結果を見分けるリクエストコード
     */
    public NumberEditor(android.support.v4.app.Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    /**
     * NumberAndUnitPreferenceView のキー、範囲、既定値を状態にします。
     */
    @Override
    protected void setupState(ValuePreferenceView view) {
        // The cast requires a NumberAndUnitPreferenceView; any other view type throws
        // ClassCastException.
        NumberAndUnitPreferenceView numberView = (NumberAndUnitPreferenceView) view;
        State numberState = new State();
        numberState.key = numberView.getPreferenceKey();
        numberState.minValue = numberView.getMinValue();
        numberState.maxValue = numberView.getMaxValue();
        numberState.defaultValue = numberView.getDefaultValue();
        this.state = numberState;
    }
}
