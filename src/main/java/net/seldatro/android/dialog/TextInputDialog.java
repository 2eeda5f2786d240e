/*
 * Shows a one-line text field with an optional unit label, and returns what was typed as
 * "inputText", plus "inputValue" when the text is an integer. The Builder stores the initial text,
 * the unit and the input type in the fragment arguments. onCreateDialog inflates the layout and
 * applies them to the EditText. It keeps that field so createResultData can read it when the
 * result is built.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.seldatro.android.res.R;

/**
 * 文字や数値を入力するダイアログ
 */
public class TextInputDialog extends BaseDialogFragment {

    private static final String ARG_TEXT = "text";

    private static final String ARG_UNIT = "unit";

    private static final String ARG_INPUT_TYPE = "inputType";

    /** 結果のキー: 入力された数値 */
    private static final String EXTRA_INPUT_VALUE = "inputValue";

    /** 結果のキー: 入力された文字列 */
    private static final String EXTRA_INPUT_TEXT = "inputText";

    /**
     * 入力欄
     */
    private EditText editText;

    /**
     * TextInputDialogの構築支援クラス
     */
    public static class Builder extends BaseBuilder {

        private String text;

        private String unit;

        /**
         * Stays 0 when setInputType is never called, and that 0 is passed to the EditText
         * unchanged.
         */
        private int inputType;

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

        /** 最初に入力欄に表示する数値を指定します。 */
        public Builder setValue(int value) {
            // setValue and setText write the same field, so whichever is called last decides the
            // initial text; setValue(25) shows "25".
            text = String.valueOf(value);
            return this;
        }

        /** 最初に入力欄に表示する文字列を指定します。 */
        public Builder setText(String value) {
            text = value;
            return this;
        }

        /** 入力欄の後ろに表示する単位を指定します。 */
        public Builder setUnit(String value) {
            unit = value;
            return this;
        }

        /** 入力欄の InputType を指定します。 */
        public Builder setInputType(int value) {
            inputType = value;
            return this;
        }

        @Override
        protected BaseDialogFragment createDialog() {
            return new TextInputDialog();
        }

        @Override
        protected Bundle createArguments() {
            Bundle arguments = super.createArguments();
            arguments.putString(ARG_TEXT, text);
            arguments.putString(ARG_UNIT, unit);
            arguments.putInt(ARG_INPUT_TYPE, inputType);
            return arguments;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        AlertDialog.Builder builder = createBuilder();
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_text_input, null);
        editText = (EditText) view.findViewById(R.id.dialog_input_text);
        editText.setInputType(arguments.getInt(ARG_INPUT_TYPE));
        // The hint key is inherited from the base class rather than set by this Builder.
        editText.setHint(arguments.getString(ARG_HINT));
        // A restored dialog gets the typed text back from its saved view state.
        editText.setText(arguments.getString(ARG_TEXT));
        ((TextView) view.findViewById(R.id.dialog_input_unit)).setText(arguments.getString(ARG_UNIT));
        return builder.setView(view).create();
    }

    /**
     * 入力された文字列を "inputText" に、数値であればその値を "inputValue" に入れます。
     */
    @Override
    protected Intent createResultData() {
        Intent data = super.createResultData();
        // The full text is always returned, even when empty.
        String text = editText.getText().toString();
        data.putExtra(EXTRA_INPUT_TEXT, text);
        try {
            // Surrounding spaces are trimmed before parsing: " 42 " gives 42, while "4.2", "" or a
            // number beyond the int range throws and leaves "inputValue" out.
            data.putExtra(EXTRA_INPUT_VALUE, Integer.parseInt(text.trim()));
        } catch (NumberFormatException e) {
            // The receiver treats a missing value as invalid input.
        }
        return data;
    }
}
