/*
 * Base for screens with a back control that pops the fragment back stack. A PreferenceView gets a
 * preference-click listener; any other view gets a click listener on itself if its id is
 * R.id.root, or else on its descendant with that id.
 */
package net.seldatro.android.voiceclock.fragment;

import android.support.annotation.IdRes;
import android.view.View;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.voiceclock.R;

/**
 * 戻るボタンが設置される系 Fragment の基礎クラス
 */
abstract class BackButtonFragment extends ClockFragment {
    /**
     * Returns the view itself when its id matches, otherwise findViewById's result, which may be
     * null.
     */
    static View findViewOrSelf(View view, @IdRes int viewId) {
        View target;
        if (view.getId() != viewId) {
            target = view.findViewById(viewId);
        } else {
            target = view;
        }

        return target;
    }

    /**
     * 戻るボタンのリスナ登録処理などをする
     *
     * @param backButton 戻るボタン View
     */
    protected void setupBackButton(View backButton) {
        if (backButton instanceof PreferenceView) {
            // PreferenceView の場合
            ((PreferenceView) backButton).setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
                @Override
                public void onPreferenceClick(PreferenceView preference) {
                    getFragmentManager().popBackStack();
                }
            });
        } else {
            findViewOrSelf(backButton, R.id.root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }
    }
}
