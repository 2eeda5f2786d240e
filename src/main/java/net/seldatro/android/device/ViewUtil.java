/*
 * Shows a View or hides it with GONE, so a hidden view also takes no layout space.
 */
package net.seldatro.android.device;

import android.view.View;

/**
 * View の操作を補助します。
 */
public class ViewUtil {

    /** View を表示するか、領域ごと隠します。 */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
