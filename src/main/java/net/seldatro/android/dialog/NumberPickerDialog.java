/*
 * Lets the user pick an integer between a minimum and a maximum, and returns the pick as the
 * "inputValue" extra. The Builder stores the range and the starting value in the fragment
 * arguments. onCreateDialog reads them and fills a NumberPicker that runs over offsets 0..(max −
 * min), with labels showing the real numbers. It also keeps minValue so an offset can be turned
 * back into a number. onSaveInstanceState and createResultData both make that conversion, so they
 * rely on onCreateDialog having set numberPicker and minValue first.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import net.seldatro.android.res.R;

/**
 * 範囲内の数値を選ぶダイアログ
 */
public class NumberPickerDialog extends BaseDialogFragment {

    private static final String ARG_MIN_VALUE = "minValue";

    private static final String ARG_MAX_VALUE = "maxValue";

    private static final String ARG_VALUE = "value";

    /** 結果のキー: 選択された数値 */
    private static final String EXTRA_INPUT_VALUE = "inputValue";

    /**
     * 数値の選択欄
     */
    private NumberPicker numberPicker;

    /**
     * 選択欄の 0 に当たる最小値
     */
    private int minValue;

    /**
     * NumberPickerDialogの構築支援クラス
     */
    public static class Builder extends BaseBuilder {

        /**
         * Range fields that are never set stay 0, so a Builder without setMinValue and setMaxValue
         * gives a picker with the single label "0".
         */
        private int minValue;

        private int maxValue;

        private int value;

        /**
         * 結果をフラグメントに返すコンストラクタ
         */
        public Builder(Fragment fragment, int requestCode) {
            super(fragment, requestCode);
        }

        @Override
        public Builder setTitle(String value) {
            super.setTitle(value);
            return this;
        }

        /** 最小値を指定します。 */
        public Builder setMinValue(int value) {
            minValue = value;
            return this;
        }

        /** 最大値を指定します。 */
        public Builder setMaxValue(int value) {
            maxValue = value;
            return this;
        }

        /** 最初に選択しておく値を指定します。 */
        public Builder setValue(int value) {
            this.value = value;
            return this;
        }

        @Override
        protected BaseDialogFragment createDialog() {
            return new NumberPickerDialog();
        }

        @Override
        protected Bundle createArguments() {
            Bundle arguments = super.createArguments();
            arguments.putInt(ARG_MIN_VALUE, minValue);
            arguments.putInt(ARG_MAX_VALUE, maxValue);
            arguments.putInt(ARG_VALUE, value);
            return arguments;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Kept in a field because onSaveInstanceState and createResultData add it back to the
        // picker's offset.
        minValue = arguments.getInt(ARG_MIN_VALUE);
        int maxValue = arguments.getInt(ARG_MAX_VALUE);
        // After recreation, the last picked real number written by onSaveInstanceState takes
        // precedence over the Builder's starting value.
        int value = savedInstanceState != null
                ? savedInstanceState.getInt(ARG_VALUE)
                : arguments.getInt(ARG_VALUE);

        // NumberPicker takes no negative values, so it picks the offset from minValue and shows
        // the real numbers as labels.
        String[] labels = new String[maxValue - minValue + 1];
        // The labels array expects minValue <= maxValue; for the range -5..5 it holds 11 entries,
        // "-5" at offset 0 through "5" at offset 10.
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(minValue + i);
        }
        AlertDialog.Builder builder = createBuilder();
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_number_picker, null);
        numberPicker = (NumberPicker) view.findViewById(R.id.dialog_number_picker);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(labels.length - 1);
        // With range -5..5 and a stored 12, the clamped starting value below becomes 5, which is
        // offset 10.
        numberPicker.setDisplayedValues(labels);
        // A stored value outside the range starts at the nearest end.
        numberPicker.setValue(Math.max(minValue, Math.min(maxValue, value)) - minValue);
        return builder.setView(view).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the real number, not the offset, under the key onCreateDialog reads back; offset
        // 3 with minValue -5 saves -2.
        outState.putInt(ARG_VALUE, minValue + numberPicker.getValue());
    }

    /**
     * 選択された数値を "inputValue" に入れます。
     */
    @Override
    protected Intent createResultData() {
        // Uses the same offset-to-number conversion as the saved state, so the result matches what
        // the label showed.
        return super.createResultData().putExtra(EXTRA_INPUT_VALUE, minValue + numberPicker.getValue());
    }
}
