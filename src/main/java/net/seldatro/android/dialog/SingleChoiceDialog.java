/*
 * Shows a single-choice list and returns the chosen position. It can also show a neutral button
 * that runs a hook without closing the dialog. The Builder puts the items, the starting position
 * and the button text into the fragment arguments. onCreateDialog builds the list and records taps
 * in selectedIndex, which survives recreation through onSaveInstanceState. onStart takes over the
 * neutral button's clicks once the dialog is shown, and createResultData reads selectedIndex when
 * the result is built.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * 一覧から1つを選ぶダイアログ。閉じずに動作する追加ボタンを持てます。
 */
public class SingleChoiceDialog extends BaseDialogFragment {

    private static final String ARG_ITEMS = "items";

    private static final String ARG_SELECTED_INDEX = "selectedIndex";

    private static final String ARG_EXTRA_BUTTON_TEXT = "extraButtonText";

    /** 結果のキー: 選択された位置 */
    private static final String EXTRA_WHICH = "DialogBase.which";

    /**
     * 現在選択されている位置。未選択の場合は -1
     */
    protected int selectedIndex = -1;

    /**
     * SingleChoiceDialogの構築支援クラス
     */
    public static class Builder extends BaseBuilder {

        private String[] items;

        /**
         * This -1 reaches setSingleChoiceItems as the checked position, so the list starts with
         * nothing checked.
         */
        private int selectedIndex = -1;

        /**
         * A null here means no neutral button; onCreateDialog and onStart both test the same
         * argument for null, so they always agree.
         */
        private String extraButtonText;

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

        /** 選択肢を指定します。 */
        public Builder setItems(String[] value) {
            items = value;
            return this;
        }

        /** 最初に選択しておく位置を指定します。 */
        public Builder setSelectedIndex(int value) {
            selectedIndex = value;
            return this;
        }

        /** 追加ボタンの文字列を指定します。指定しなければ追加ボタンは表示しません。 */
        public Builder setExtraButtonText(String value) {
            extraButtonText = value;
            return this;
        }

        @Override
        protected BaseDialogFragment createDialog() {
            return new SingleChoiceDialog();
        }

        @Override
        protected Bundle createArguments() {
            Bundle arguments = super.createArguments();
            arguments.putStringArray(ARG_ITEMS, items);
            arguments.putInt(ARG_SELECTED_INDEX, selectedIndex);
            arguments.putString(ARG_EXTRA_BUTTON_TEXT, extraButtonText);
            return arguments;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // After recreation, a position saved by onSaveInstanceState takes precedence over the
        // Builder's starting position.
        selectedIndex = savedInstanceState != null
                ? savedInstanceState.getInt(ARG_SELECTED_INDEX)
                : arguments.getInt(ARG_SELECTED_INDEX);
        AlertDialog.Builder builder = createBuilder()
                .setSingleChoiceItems(arguments.getStringArray(ARG_ITEMS), selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A tap only moves the selection; OK returns it.
                                selectedIndex = which;
                            }
                        });
        String extraButtonText = arguments.getString(ARG_EXTRA_BUTTON_TEXT);
        if (extraButtonText != null) {
            // The null listener is only a placeholder; onStart installs the real click handling
            // once the button exists.
            builder.setNeutralButton(extraButtonText, null);
        }
        return builder.create();
    }

    /**
     * 追加ボタンを、ダイアログを閉じずに {@link #onExtraButtonClick()} を呼ぶボタンにします。
     */
    @Override
    public void onStart() {
        // DialogFragment shows its dialog in super.onStart, so the neutral button can only be
        // looked up after this call.
        super.onStart();
        // Reads the same argument onCreateDialog tested, so the button is looked up only when it
        // was added.
        if (getArguments().getString(ARG_EXTRA_BUTTON_TEXT) != null) {
            // An AlertDialog button closes the dialog, so the click is taken over once it is shown.
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs without dismissing because this listener replaced the dialog's
                            // own button handling.
                            onExtraButtonClick();
                        }
                    });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also saves -1, so a list with nothing chosen stays that way after recreation.
        outState.putInt(ARG_SELECTED_INDEX, selectedIndex);
    }

    /**
     * 追加ボタンが押されたときに呼ばれます。
     */
    protected void onExtraButtonClick() {
    }

    /**
     * 選択されている位置を "DialogBase.which" に入れます (未選択の場合は入れません)。
     */
    @Override
    protected Intent createResultData() {
        Intent data = super.createResultData();
        // Position 0 is a valid choice, hence >= 0; the preference editors read "DialogBase.which"
        // with -1 as the fallback when it is left out.
        if (selectedIndex >= 0) {
            data.putExtra(EXTRA_WHICH, selectedIndex);
        }
        return data;
    }
}
