/*
 * Base for the app's screens. Its getAlarmComponents returns the alarm component provider from the
 * hosting activity, which must implement ServiceInfoProvider; with no such activity attached, for
 * example while detached, it throws IllegalStateException.
 */
package net.seldatro.android.voiceclock.fragment;

import android.support.v4.app.FragmentActivity;

import net.seldatro.android.fragment.BaseFragment;
import net.seldatro.android.voiceclock.activity.ServiceInfoProvider;
import net.seldatro.android.voiceclock.common.AlarmController;

/**
 * 目覚ましアプリの画面用のフラグメント用基礎クラス
 */
public class ClockFragment extends BaseFragment {

    protected AlarmController.ComponentProvider getAlarmComponents() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof ServiceInfoProvider)) {
            throw new IllegalStateException("An activity implements ServiceInfoProvider is not attached.");
        }

        return ((ServiceInfoProvider) activity).getServiceInfo();
    }
}
