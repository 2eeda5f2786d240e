/*
 * Shows a two-button AlertDialog from a fragment that a nested Builder configures. The Builder
 * collects a title, message, hint and button titles, and createArguments stores them in the
 * fragment's argument Bundle, falling back to the platform OK and Cancel strings. On attach, the
 * host is kept as callback when it implements DialogCallback. onCreateDialog reads the arguments
 * back and sends both buttons to one ButtonListener bound to this fragment and that callback.
 */
package net.seldatro.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

/**
 * AlertDialogを表示するフラグメント
 */
public class AlertDialogFragment extends BaseDialogFragment {

    /** AlertDialogFragment用フラグメントの構築支援クラス */
    public static class Builder extends BaseBuilder {

        /** Dialog表示対象Activityを指定するコンストラクタ */
        public Builder(android.support.v4.app.FragmentActivity activity, int requestCode) {
            super(activity, requestCode);
        }
        /**
         * Dialog表示対象のActivityを指定するコンストラクタ
         *
         * @param activity android.support.v7.app.AppCompatActivity & DialogCallback のインスタンス。コールバック先のActivity。
         */
        public <T extends android.support.v7.app.AppCompatActivity & DialogCallback> Builder(T activity, int requestCode) {
            // The type bound means only a host that is also a DialogCallback can use this
            // constructor.
            super(activity, requestCode);
        }


        //
        // BaseBuilderのメソッドを上書きし、このBuilderを返すメソッドへ委譲する
        //

        @Override
        public BaseBuilder setTitle(String value) {
            // Delegating to withTitle lets a call through a BaseBuilder reference still work,
            // while callers holding a Builder keep access to the Builder-only setters.
            return withTitle(value);
        }
        @Override
        public BaseBuilder setMessage(String value) {
            return withMessage(value);
        }
        @Override
        public BaseBuilder setHint(String value) {
            return withHint(value);
        }

        /**
         * タイトルを指定します。
         *
         * @return 当インスタンス自身。
         */
        public Builder withTitle(String value) {
            // This must call super.setTitle, because setTitle here calls withTitle, and calling it
            // would recurse without end.
            super.setTitle(value);
            return this;
        }

        /**
         * メッセージを指定します。
         *
         * @return 当インスタンス自身。
         */
        public Builder withMessage(String value) {
            super.setMessage(value);
            return this;
        }

        /**
         * ヒントを指定します。
         *
         * @return 当インスタンス自身。
         */
        public Builder withHint(String value) {
            super.setHint(value);
            return this;
        }

        /** positiveButton(肯定ボタン）のタイトル  */
        private String positiveTitle;
        /** negativeButton（否定ボタン）のタイトル  */
        private String negativeTitle;

        /**
         * positiveButton(肯定ボタン）のタイトルを指定します。<br>
         * 指定しなかった場合は、リソースから読み込まれます。
         *
         * @param value 肯定ボタンのタイトル。
         * @return このBuilderのインスタンス自身
         */
        public Builder setPositiveButtonTitle(final String value) {
            // If this is left null, createArguments uses the platform OK string instead.
            positiveTitle = value;
            return this;
        }

        /**
         * negativeButton(否定ボタン）のタイトルを指定します。<br>
         * 指定しなかった場合は、リソースから読み込まれます。
         *
         * @param value 否定ボタンのタイトル。
         * @return このBuilderのインスタンス自身
         */
        public Builder setNegativeButtonTitle(final String value) {
            // If this is left null, createArguments uses the platform Cancel string instead.
            negativeTitle = value;
            return this;
        }

        @Override
        protected BaseDialogFragment createDialog() {
            return new AlertDialogFragment();
        }

        @Override
        protected Bundle createArguments() {
            Bundle arguments = super.createArguments();
            // These keys must match the ones onCreateDialog reads; renaming one side leaves that
            // button without a title.
            arguments.putString("positiveButtonTitle",
                    positiveTitle != null ? positiveTitle : getContext().getString(android.R.string.ok));
            arguments.putString("negativeButtonTitle",
                    negativeTitle != null ? negativeTitle : getContext().getString(android.R.string.cancel));
            return arguments;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement DialogCallback leaves callback unchanged.
        if (activity instanceof DialogCallback) {
            callback = (DialogCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The Context overload does the same check, so the callback is set whichever attach
        // overload the platform calls.
        if (context instanceof DialogCallback) {
            callback = (DialogCallback) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // One listener serves both buttons, and callback may still be null when the host did not
        // implement DialogCallback.
        final ButtonListener listener = new ButtonListener(this, callback);

        // The fragment's own theme is passed to the dialog builder.
        return new android.support.v7.app.AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(arguments.getString(ARG_TITLE))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setPositiveButton(arguments.getString("positiveButtonTitle"), listener)
                .setNegativeButton(arguments.getString("negativeButtonTitle"), listener)
                .create();
    }

}
