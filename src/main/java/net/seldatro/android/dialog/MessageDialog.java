/*
 * Message dialog with a single OK button, built only for a target fragment. Pressing OK reports
 * RESULT_OK with the tag through the base class, and a cancel reports RESULT_CANCELED.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * OKボタンだけのメッセージダイアログ
 */
public class MessageDialog extends BaseDialogFragment {

    /**
     * MessageDialogの構築支援クラス
     */
    public static class Builder extends BaseBuilder {

        /**
         * 結果をフラグメントに返すコンストラクタ
         */
        public Builder(Fragment fragment, int requestCode) {
            super(fragment, requestCode);
        }

        @Override
        protected BaseDialogFragment createDialog() {
            return new MessageDialog();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Unlike createBuilder, this builds its own AlertDialog so that no cancel button is added;
        // the title and message come from the builder's arguments.
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(arguments.getString(ARG_TITLE))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new ButtonListener(this, callback))
                .create();
    }
}
