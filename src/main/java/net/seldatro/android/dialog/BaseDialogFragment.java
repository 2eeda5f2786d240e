/*
 * Base for alert dialogs that report a button press or a cancel back to whoever opened them. A
 * Builder subclass collects the texts, tag and request code into the fragment's arguments and
 * shows the dialog. When opened from a fragment, that fragment becomes the target and gets the
 * result through onActivityResult. Otherwise the host activity receives it through DialogCallback,
 * if it implements it. Both paths get RESULT_OK or RESULT_CANCELED and an Intent holding the tag,
 * to which subclasses add their own values.
 */
package net.seldatro.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * 結果を呼び出し元のフラグメントまたはActivityへ返すダイアログの基礎クラス
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /** 引数のキー: タイトル */
    static final String ARG_TITLE = "title";
    /** 引数のキー: メッセージ */
    static final String ARG_MESSAGE = "message";
    /** 引数のキー: ヒント */
    static final String ARG_HINT = "hint";
    /** 引数のキー: タグ */
    static final String ARG_TAG = "tag";
    /** 引数のキー: リクエストコード */
    static final String ARG_REQUEST_CODE = "requestCode";

    /** 結果のキー: タグ */
    private static final String EXTRA_TAG = "DialogBase.tag";

    /**
     * 結果を受け取るActivity。フラグメントから表示した場合は使いません。
     */
    protected DialogCallback callback;

    /**
     * ダイアログの結果をActivityで受け取るためのインタフェース
     */
    public interface DialogCallback {
        /**
         * ダイアログの結果を受け取ります。
         *
         * @param requestCode Builderに渡したリクエストコード
         * @param resultCode  {@link Activity#RESULT_OK} または {@link Activity#RESULT_CANCELED}
         * @param data        結果の情報
         */
        void onDialogResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * ボタンの押下を結果として通知するリスナ
     */
    public static class ButtonListener implements DialogInterface.OnClickListener {

        /**
         * The dialog whose result data and delivery path are used on a click.
         */
        private final BaseDialogFragment fragment;

        /**
         * Captured at construction; deliverResult uses it only when the dialog has no target
         * fragment.
         */
        private final DialogCallback callback;

        /**
         * コンストラクタ
         *
         * @param fragment ダイアログ
         * @param callback 結果を受け取るActivity (無い場合は null)
         */
        public ButtonListener(BaseDialogFragment fragment, DialogCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }

        /**
         * 肯定ボタンは RESULT_OK, それ以外は RESULT_CANCELED を通知します。
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only BUTTON_POSITIVE counts as OK; the negative or a neutral button both give
            // RESULT_CANCELED.
            int resultCode = which == DialogInterface.BUTTON_POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            // createResultData is called at click time, so subclass values reflect the state the
            // user left, e.g. the current check marks.
            fragment.deliverResult(callback, resultCode, fragment.createResultData());
        }
    }

    /**
     * 表示先のActivityが {@link DialogCallback} を実装していれば、結果の通知先にします。
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Activities that don't implement the interface leave callback null; a dialog without a
        // target fragment then reports nothing.
        if (context instanceof DialogCallback) {
            callback = (DialogCallback) context;
        }
    }

    /**
     * キャンセル (戻るキーなど) を RESULT_CANCELED として通知します。
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel such as the back key does not go through ButtonListener, so the result is sent
        // here.
        super.onCancel(dialog);
        deliverResult(callback, Activity.RESULT_CANCELED, createResultData());
    }

    /**
     * タイトルと、結果を通知する OK・キャンセルのボタンを持つダイアログの Builder を作成します。
     */
    protected AlertDialog.Builder createBuilder() {
        // One listener serves both buttons and tells them apart by the which argument.
        ButtonListener listener = new ButtonListener(this, callback);
        // The title is read from the arguments set by BaseBuilder.show, so the dialog is expected
        // to be shown through a builder.
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
    }

    /**
     * 結果として返す Intent を作成します。サブクラスは結果の値を追加します。
     */
    protected Intent createResultData() {
        Intent data = new Intent();
        // The tag from setTag, possibly null, lets a receiver tell apart dialogs that share a
        // request code.
        data.putExtra(EXTRA_TAG, getArguments().getString(ARG_TAG));
        return data;
    }

    /**
     * 結果を通知します。フラグメントから表示した場合はその onActivityResult、
     * さもなければ callback の onDialogResult に渡します。
     */
    private void deliverResult(DialogCallback callback, int resultCode, Intent data) {
        // The target's onActivityResult is called directly, so request codes above 16 bits work.
        Fragment target = getTargetFragment();
        // The target fragment takes priority: when it exists, the activity callback is not used
        // even if one is set.
        if (target != null) {
            // getTargetRequestCode returns the code given to setTargetFragment in show, which is
            // the same requestCode stored in the arguments.
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        } else if (callback != null) {
            // The request code is read from the arguments because the activity path has no target
            // to carry it.
            callback.onDialogResult(getArguments().getInt(ARG_REQUEST_CODE), resultCode, data);
        }
    }

    /**
     * ダイアログの構築支援クラスの基礎クラス
     */
    public abstract static class BaseBuilder {

        /**
         * Set only by the activity constructor; null when results go to a fragment.
         */
        private final FragmentActivity activity;

        /**
         * Set only by the fragment constructor; a non-null value selects the target fragment path
         * in show and getContext.
         */
        private final Fragment fragment;

        /**
         * Passed both to setTargetFragment and into the arguments, so each delivery path reports
         * the same code.
         */
        private final int requestCode;

        private String title;

        private String message;

        private String hint;

        /**
         * Used both as the FragmentManager tag and, through the arguments, in the result Intent.
         */
        private String tag;

        /**
         * 結果をActivityに返すダイアログのコンストラクタ
         */
        public BaseBuilder(FragmentActivity activity, int requestCode) {
            this.activity = activity;
            this.fragment = null;
            this.requestCode = requestCode;
        }

        /**
         * 結果をフラグメントの onActivityResult に返すダイアログのコンストラクタ
         */
        public BaseBuilder(Fragment fragment, int requestCode) {
            this.activity = null;
            this.fragment = fragment;
            this.requestCode = requestCode;
        }

        /** タイトルを指定します。 */
        public BaseBuilder setTitle(String value) {
            // Setters return this for chaining; values left unset go into the arguments as null.
            title = value;
            return this;
        }

        /** メッセージを指定します。 */
        public BaseBuilder setMessage(String value) {
            message = value;
            return this;
        }

        /** 入力欄のヒントを指定します。 */
        public BaseBuilder setHint(String value) {
            hint = value;
            return this;
        }

        /** タグを指定します。FragmentManagerのタグと結果の "DialogBase.tag" になります。 */
        public BaseBuilder setTag(String value) {
            tag = value;
            return this;
        }

        /**
         * ダイアログを表示します。
         */
        public void show() {
            // createDialog is the subclass hook for the concrete dialog type; arguments are
            // attached before show so onCreateDialog can read them.
            BaseDialogFragment dialog = createDialog();
            dialog.setArguments(createArguments());
            FragmentManager fragmentManager;
            if (fragment != null) {
                // Making the fragment the target is what lets deliverResult call its
                // onActivityResult.
                dialog.setTargetFragment(fragment, requestCode);
                // The dialog is added to the same FragmentManager that holds the target fragment.
                fragmentManager = fragment.getFragmentManager();
            } else {
                fragmentManager = activity.getSupportFragmentManager();
            }
            // show commits a fragment transaction, so the dialog appears asynchronously.
            dialog.show(fragmentManager, tag);
        }

        /**
         * 表示するダイアログを生成します。
         */
        protected abstract BaseDialogFragment createDialog();

        /**
         * ダイアログの引数を作成します。サブクラスは自身の値を追加します。
         */
        protected Bundle createArguments() {
            Bundle arguments = new Bundle();
            // Keeping the values in the arguments lets the dialog rebuild itself after recreation,
            // when the builder no longer exists.
            arguments.putString(ARG_TITLE, title);
            arguments.putString(ARG_MESSAGE, message);
            arguments.putString(ARG_HINT, hint);
            arguments.putString(ARG_TAG, tag);
            arguments.putInt(ARG_REQUEST_CODE, requestCode);
            return arguments;
        }

        /**
         * ダイアログを表示するActivityまたはフラグメントの Context を返します。
         */
        protected Context getContext() {
            // Returns the fragment's context when a fragment was given, otherwise the activity.
            return fragment != null ? fragment.getContext() : activity;
        }
    }
}
