/*
 * Hosts screens as fragments in one layout frame and keeps the support action bar in step with the
 * fragment back stack. On a fresh start onCreate adds the fragment from createFirstFragment to the
 * frame from getContentFrameId. After a restore the fragment manager already holds the fragments,
 * so nothing is added. Both the back stack listener and onPostCreate go through updateActionBar,
 * which calls the top screen hook when the stack is empty and the sub screen hook otherwise. The
 * up button pops one entry, which in turn fires the listener.
 */
package net.seldatro.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * フラグメントで画面を切り替えるActivityの基礎クラス
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * バックスタックの変化に合わせてActionBarを切り替えるリスナ
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // Back stack changes come from navigation while the screen is shown, so the
                    // top screen setup is animated here (skipAnimation false), unlike the first
                    // call from onPostCreate.
                    updateActionBar(false);
                }
            };

    /**
     * レイアウトを設定し、初回は最初のフラグメントを表示します。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A non-null bundle means the activity is being recreated and the fragment manager
        // restores the earlier fragments itself; adding here too would put a second first fragment
        // into the frame.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(getContentFrameId(), createFirstFragment())
                    .commit();
        }
        // Registered on every creation, including restores, because the listener belongs to this
        // activity instance.
        fragmentManager.addOnBackStackChangedListener(backStackListener);
    }

    /**
     * 表示中の画面に合わせてActionBarを設定します。
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses set the support action bar after super.onCreate, so it is ready only here.
        // The first display and a restore show the top screen without animation.
        updateActionBar(true);
    }

    /**
     * ActionBarの「上へ」で前の画面に戻ります。
     */
    @Override
    public boolean onSupportNavigateUp() {
        // popBackStack is asynchronous, so the action bar is not updated here but by
        // backStackListener once the pop is applied; returning true marks the up navigation as
        // handled.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    /**
     * バックスタックが空ならメイン画面用、さもなければサブ画面用にActionBarを設定します。
     *
     * @param skipAnimation アニメーションを省略する場合 true
     */
    private void updateActionBar(boolean skipAnimation) {
        ActionBar actionBar = getSupportActionBar();
        // A count of 0 selects the top screen setup; any entry, e.g. 1 after one transaction added
        // with addToBackStack, selects the sub screen setup.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            updateActionBarForTopScreen(actionBar, skipAnimation);
        } else {
            updateActionBarForSubScreen(actionBar);
        }
    }

    /**
     * ActionBarの表示内容を、メイン画面以外の表示時に設定します。
     */
    protected void updateActionBarForSubScreen(ActionBar actionBar) {
    }

    /**
     * ActionBarの表示内容を、メイン画面の表示時に設定します。
     *
     * @param skipAnimation アニメーションを省略する場合true。アニメーションを行う場合false
     */
    protected void updateActionBarForTopScreen(ActionBar actionBar, boolean skipAnimation) {
    }

    /**
     * レイアウトリソースIDを返します。
     */
    protected abstract int getLayoutId();

    /**
     * 起動時に表示するフラグメントを生成します。
     */
    protected abstract Fragment createFirstFragment();

    /**
     * コンテンツを表示するViewGroupのリソースIDを返します。
     */
    protected abstract int getContentFrameId();
}
