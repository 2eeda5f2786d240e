/*
 * Dialog with a checkbox list whose check states go back to the target fragment. The builder
 * stores the item labels and the starting states in the arguments. onCreateDialog copies the
 * states into checkedList, and the item listener keeps that array up to date. onSaveInstanceState
 * preserves it, and createResultData sends it under "checkedList" along with the base tag.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 一覧から複数を選ぶダイアログ
 */
public class MultiChoiceDialog extends BaseDialogFragment {

    /**
     * Arguments key for the item labels, which are shown in order and matched by index to
     * checkedList.
     */
    private static final String ARG_ITEMS = "items";

    /** 引数と結果のキー: 各項目の選択状態 */
    private static final String KEY_CHECKED_LIST = "checkedList";

    /**
     * 各項目の選択状態
     */
    private boolean[] checkedList;

    /**
     * MultiChoiceDialogの構築支援クラス
     */
    public static class Builder extends BaseBuilder {

        private String[] items;

        /**
         * Needs one entry per item, since the dialog indexes it by the clicked position.
         */
        private boolean[] checkedList;

        /**
         * 結果をフラグメントに返すコンストラクタ
         */
        public Builder(Fragment fragment, int requestCode) {
            super(fragment, requestCode);
        }

        /**
         * Overridden only to return Builder, so setItems and setCheckedList can follow in the same
         * chain.
         */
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

        /** 各項目の最初の選択状態を指定します。 */
        public Builder setCheckedList(boolean[] value) {
            checkedList = value;
            return this;
        }

        @Override
        protected BaseDialogFragment createDialog() {
            return new MultiChoiceDialog();
        }

        @Override
        protected Bundle createArguments() {
            Bundle arguments = super.createArguments();
            arguments.putStringArray(ARG_ITEMS, items);
            // Stored under the same key that the saved state uses, so onCreateDialog reads either
            // source with one key.
            arguments.putBooleanArray(KEY_CHECKED_LIST, checkedList);
            return arguments;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // A saved state wins over the arguments, so checks made before recreation survive. The
        // clone leaves the arguments' array unchanged while the user ticks boxes, so a fresh build
        // starts from the original states.
        checkedList = (savedInstanceState != null ? savedInstanceState : arguments).getBooleanArray(KEY_CHECKED_LIST).clone();
        return createBuilder()
                .setMultiChoiceItems(arguments.getStringArray(ARG_ITEMS), checkedList,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // The list shows the change itself; this keeps the array in step
                                // for saving and for the result, e.g. ticking the third item sets
                                // index 2.
                                checkedList[which] = isChecked;
                            }
                        })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the live array so the restore branch in onCreateDialog sees the current checks.
        outState.putBooleanArray(KEY_CHECKED_LIST, checkedList);
    }

    /**
     * 各項目の選択状態を "checkedList" に入れます。
     */
    @Override
    protected Intent createResultData() {
        // The array is sent alike for OK and for cancel, since every delivery path builds its data
        // here.
        return super.createResultData().putExtra(KEY_CHECKED_LIST, checkedList);
    }
}
