/*
 * Builds the alert-fragment dialog so that its result goes to an activity rather than a fragment.
 */
package net.seldatro.android.dialog.action;

import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.dialog.AlertDialogFragment;
import net.seldatro.android.dialog.BaseDialogFragment;

/**
 * 結果をActivityの {@link BaseDialogFragment.DialogCallback} に返す、肯定・否定ボタン付きダイアログの構築支援クラス
 */
public class ActionDialogBuilder extends AlertDialogFragment.Builder {

    /**
     * コンストラクタ
     *
     * @param activity    結果を受け取るActivity
     * @param requestCode onDialogResult に渡されるリクエストコード
     */
    public <T extends AppCompatActivity & BaseDialogFragment.DialogCallback> ActionDialogBuilder(T activity, int requestCode) {
        // The type bound makes the compiler reject an activity that does not also implement
        // DialogCallback.
        super(activity, requestCode);
    }

    @Override
    public ActionDialogBuilder setMessage(String value) {
        // Returns this subtype so chained calls keep ActionDialogBuilder's own type.
        withMessage(value);
        return this;
    }
}
