/*
 * Fragment that shows the usage guide layout and, once its view exists, sets the screen title to
 * the usage label.
 */
package net.seldatro.android.voiceclock.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.seldatro.android.res.R;

/**
 * 本アプリの使い方を表示するフラグメント
 */
public class HowToUseFragment extends ClockFragment {
    /**
     * Viewを作成する
     *
     * @param inflater           ビューの作成インフレータ
     * @param container          親ビュー
     * @param savedInstanceState 復元情報
     *
     * @return 使い方を表示するレイアウト
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.how_to_use_fragment, container, false);
    }

    /**
     * Viewの作成後の処理
     *
     * @param view               作成されたView
     * @param savedInstanceState 復元情報
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass's onViewCreated has handled the new view.
        this.setTitleResource(R.string.top_button_to_usage);
    }
}
