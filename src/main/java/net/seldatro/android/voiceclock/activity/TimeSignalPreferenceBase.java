/*
 * Shows the time signal settings by placing a TimeSignalPrefFragment in the activity's content
 * area, while subclasses supply the ServiceInfoProvider methods.
 */
package net.seldatro.android.voiceclock.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.voiceclock.fragment.TimeSignalPrefFragment;

/**
 * 時報設定画面を実装する Activity のベースとなるクラス
 */
public abstract class TimeSignalPreferenceBase extends AppCompatActivity implements ServiceInfoProvider {
    /**
     * 時報設定のフラグメントを表示する。
     *
     * @param savedInstanceState 復元情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after re-creation the fragment manager restores it.
        if (savedInstanceState == null) {
            // android.R.id.content is the activity's root content area, so no layout of its own is
            // set.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TimeSignalPrefFragment())
                    .commit();
        }
    }
}
