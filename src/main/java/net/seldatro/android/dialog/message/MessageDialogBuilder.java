/*
 * Builds a MessageDialog whose result goes to an activity that implements DialogCallback.
 */
package net.seldatro.android.dialog.message;

import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.dialog.BaseDialogFragment;
import net.seldatro.android.dialog.MessageDialog;

/**
 * 結果をActivityの {@link BaseDialogFragment.DialogCallback} に返すメッセージダイアログの構築支援クラス
 */
public class MessageDialogBuilder extends BaseDialogFragment.BaseBuilder {

    /**
     * コンストラクタ
     *
     * @param activity    結果を受け取るActivity
     * @param requestCode onDialogResult に渡されるリクエストコード
     */
    public <T extends AppCompatActivity & BaseDialogFragment.DialogCallback> MessageDialogBuilder(T activity, int requestCode) {
        // The intersection bound accepts only an AppCompatActivity that is also a DialogCallback.
        super(activity, requestCode);
    }

    @Override
    protected BaseDialogFragment createDialog() {
        // Only the dialog type differs from the base builder; createArguments is not overridden,
        // so the base arguments are used unchanged.
        return new MessageDialog();
    }
}
