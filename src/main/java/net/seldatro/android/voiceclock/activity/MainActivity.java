/*
 * Sets up the shared main activity, which remains abstract: it installs the toolbar as the support
 * action bar and switches that bar between a top-screen look and a sub-screen look. In the
 * top-screen look the bar is taller and shows an extra group of views. onCreate reads the two bar
 * heights and the top view group once. The two update methods reuse them each time the screen
 * changes. Each time the activity is created, it also starts the app's service with an
 * "ActivityIsActive" action, using the service class supplied by getServiceInfo().
 */
package net.seldatro.android.voiceclock.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;

import net.seldatro.android.activity.BaseActivity;
import net.seldatro.android.device.AppLog;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.fragment.MainFragment;

/**
 * メインActivity
 */
public abstract class MainActivity extends BaseActivity implements ServiceInfoProvider, ActivityClassProvider {
    /**
     * ActionBar
     */
    private Toolbar toolbar;

    /**
     * ツールバー上部に配置する各種コンポーネント
     */
    private View topViews;

    /**
     * 通常の画面のActionBarの高さ
     */
    private int toolbarHeight;

    /**
     * メイン画面表示時のActionBarの高さ
     */
    private int toolbarHeightOnMain;

    /**
     * メインActivityを初期設定する
     *
     * @param savedInstanceState 復元情報
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources res = this.getResources();

        this.toolbar = (Toolbar) this.findViewById(R.id.tool_bar);

        // Exactly one shadow is drawn: on API 21 and later the toolbar's own elevation, and on
        // older releases the separate shadow view that sits under the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // API 21 (Android 5.0)
            this.toolbar.setElevation(res.getDimensionPixelOffset(R.dimen.tool_bar_elevation));
            this.findViewById(R.id.tool_bar_shadow).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.tool_bar_shadow).setVisibility(View.VISIBLE);
        }

        // From here on, the toolbar is the ActionBar instance that the base class passes to
        // updateActionBarForSubScreen and updateActionBarForTopScreen.
        this.setSupportActionBar(toolbar);

        // topViews is searched inside the toolbar, not the whole layout. Both heights are read
        // once in pixels and later applied as the toolbar's minimum height, depending on which
        // screen is shown.
        this.topViews = this.toolbar.findViewById(R.id.top_views);
        this.toolbarHeight = res.getDimensionPixelSize(R.dimen.tool_bar_height);
        this.toolbarHeightOnMain = res.getDimensionPixelSize(R.dimen.tool_bar_height_on_main);

        // Activityがアクティブになったことをサービスへ通知する
        Intent intent = new Intent(IntentActions.actionName(this, "ActivityIsActive"));
        // The target class comes from getServiceInfo(), and the action name is built by
        // IntentActions. The service is started again on every onCreate, including when a
        // configuration change recreates the activity.
        intent.setClass(getApplicationContext(), this.getServiceInfo().getServiceClass());
        this.startService(intent);
    }

    /**
     * ActionBarの表示内容を、メイン画面以外の表示時に設定する
     *
     * @param actionBar ActionBar
     */
    @Override
    protected void updateActionBarForSubScreen(ActionBar actionBar) {
        // On sub screens the bar always shows the up arrow, hides the top views, uses the normal
        // height and stays visible whatever the orientation.
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.topViews.setVisibility(View.GONE);
        this.toolbar.setMinimumHeight(this.toolbarHeight);
        actionBar.show();
    }

    /**
     * ActionBarの表示内容を、メイン画面の表示時に設定する
     *
     * @param actionBar ActionBar
     * @param skipAnimation アニメーションを省略する場合true。アニメーションを行う場合false
     */
    @Override
    protected void updateActionBarForTopScreen(ActionBar actionBar, final boolean skipAnimation) {
        actionBar.setDisplayHomeAsUpEnabled(false);
        topViews.setVisibility(View.VISIBLE);
        // The pop-enter animation runs only when the caller did not ask to skip it; the views
        // become visible either way.
        if (skipAnimation == false) {
            topViews.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_pop_enter));
        }
        this.toolbar.setMinimumHeight(this.toolbarHeightOnMain);

        // In landscape the whole bar is hidden even though topViews was just made visible. The
        // taller main-screen bar is therefore shown only in portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.debug("VoiceClockMainScreen", "updateActionBar: Landscape");
            actionBar.hide();
        } else {
            AppLog.debug("VoiceClockMainScreen", "updateActionBar: Portrait");
            actionBar.show();
        }
    }

    /**
     * アプリのレイアウトリソースIDを取得する
     *
     * @return アプリのレイアウトリソースID
     */
    @Override
    protected int getLayoutId() {
        // The base class uses this layout, the first fragment and the content frame id below to
        // build the screen. The frame id must name a container in main_activity.
        return R.layout.main_activity;
    }

    /**
     * 起動時に表示するフラグメントを取得する
     *
     * @return 起動時に表示するフラグメント
     */
    @Override
    protected Fragment createFirstFragment() {
        return new MainFragment();
    }

    /**
     * コンテンツを表示するViewGroupのリソースIDを取得する
     *
     * @return コンテンツを表示するViewGroupのリソースID
     */
    @Override
    protected int getContentFrameId() {
        return R.id.content_frame;
    }
}
