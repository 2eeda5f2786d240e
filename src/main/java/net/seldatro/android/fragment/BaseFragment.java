/*
 * Base fragment that sets the screen title and swaps in other fragments. An optional container ID
 * stored in its arguments overrides the ID a caller passes.
 */
package net.seldatro.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 画面を構成するフラグメントの基礎クラス
 */
public class BaseFragment extends Fragment {

    /**
     * フラグメントを配置するViewGroupのIDを保存する引数のキー
     */
    private static final String ARG_CONTAINER_ID = "BaseFragment.containerId";

    /**
     * フラグメントを配置するViewGroupのIDを、フラグメントの引数に保存します。
     */
    public static void setContainerId(Fragment fragment, int containerId) {
        Bundle arguments = fragment.getArguments();
        // Creates and attaches a Bundle when there is none, so the ID is not lost for lack of
        // arguments.
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        arguments.putInt(ARG_CONTAINER_ID, containerId);
    }

    /**
     * 画面のタイトルを文字列リソースで設定します。
     */
    protected void setTitleResource(int resId) {
        // getActivity() is null once the fragment is detached, so these title setters work only
        // while it is attached.
        getActivity().setTitle(resId);
    }

    /**
     * 画面のタイトルを文字列で設定します。
     */
    protected void setTitleText(String text) {
        getActivity().setTitle(text);
    }

    /**
     * フラグメントを指定のViewGroupに置き換えて表示し、バックスタックに積みます。
     * このフラグメントに配置先のIDが保存されていれば、そのIDを使います。
     */
    protected void openFragment(Fragment fragment, int containerId) {
        Bundle arguments = getArguments();
        // A stored ID wins: with 7 stored, openFragment(f, 3) replaces in 7; with no arguments or
        // no stored key, 3 is used.
        int id = arguments != null ? arguments.getInt(ARG_CONTAINER_ID, containerId) : containerId;
        // addToBackStack lets Back undo the replacement and show this fragment again.
        getFragmentManager().beginTransaction()
                .replace(id, fragment)
                .addToBackStack(null)
                .commit();
    }
}
