/*
 * Time signal settings screen. onCreate builds a TimeSignalPrefUpdater from the activity's service
 * info, along with a TimeSignalIntervalEditor. onCreateView wires each switch to a
 * PreferenceChangeSaver over the default SharedPreferences and hands all setting views to the
 * updater. The updater loads values and listens for changes between onResume and onPause, and
 * onDestroyView detaches its listener and views. Tapping the interval opens the interval editor,
 * whose activity results are routed back here, while tapping the suppression item opens the
 * suppression settings fragment.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.res.R;
import net.seldatro.android.preference.controller.PreferenceChangeSaver;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.voiceclock.activity.ServiceInfoProvider;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.preference.TimeSignalIntervalEditor;
import net.seldatro.android.voiceclock.preference.TimeSignalIntervalPreferenceView;
import net.seldatro.android.voiceclock.preference.TimeSignalPrefUpdater;
import net.seldatro.android.voiceclock.preference.UseAlarmClockPreferenceView;

/**
 * 正時 設定
 */
public class TimeSignalPrefFragment extends BackButtonFragment {

    /**
     * 正時設定用PreferenceView更新クラス
     */
    private TimeSignalPrefUpdater timeSignalPreferences = null;

    /**
     * 正時間隔設定変更ハンドラ
     */
    private TimeSignalIntervalEditor intervalHandler = null;

    /**
     * 設定値順次反映用
     */
    private SharedPreferences preferences = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are fetched again for each new view because onDestroyView sets the field to
        // null.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final PreferenceChangeSaver saver = new PreferenceChangeSaver(preferences);

        final View view = inflater.inflate(R.layout.pref_time_signal, container, false);

        final SwitchPreferenceView enabled = view.findViewById(R.id.enabled);
        enabled.setOnPreferenceChangeListener(saver);

        final UseAlarmClockPreferenceView moreExactly = view.findViewById(R.id.more_exactly);
        moreExactly.setOnPreferenceChangeListener(saver);

        final SwitchPreferenceView stopInSleep = view.findViewById(R.id.stop_in_sleep);
        stopInSleep.setOnPreferenceChangeListener(saver);

        final SwitchPreferenceView enableOnTalking = view.findViewById(R.id.enable_on_talking);
        enableOnTalking.setOnPreferenceChangeListener(saver);

        final TimeSignalIntervalPreferenceView interval = view.findViewById(R.id.interval);
        interval.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preferenceView) {
            // intervalHandler is already set here because onCreate runs before onCreateView.
            intervalHandler.start();
            }
        });

        final PreferenceView suppressionTime = view.findViewById(R.id.suppression_time);
        suppressionTime.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView v) {
                openFragment(new TimeSignalSuppressionPrefFragment(), getId());
            }
        });

        setupBackButton(view.findViewById(R.id.back));

        //  正時設定更新クラスに各設定項目のViewを設定
        timeSignalPreferences.setPreferenceViews(new PreferenceView[]{enabled, interval, moreExactly, stopInSleep, enableOnTalking, suppressionTime});
        // When the use-alarm-clock setting changes, the interval view is redrawn from the current
        // preferences.
        timeSignalPreferences.setListener(new TimeSignalPrefUpdater.AlarmClockChangeListener() {

            /**
             *  アラームクロック機能使用の設定値が変更された。
             */
            @Override
            public void onUpdateUseAlarmClock() {
                AppLog.debug("TimeSignalPrefFragment", "onUpdateUseAlarmClock: start");
                interval.updateView(preferences);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The interval editor sees the result first; only a result it does not handle goes on to
        // the superclass.
        if (!intervalHandler.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getContext();
        // The hosting activity must implement ServiceInfoProvider; any other activity makes this
        // cast throw ClassCastException.
        final AlarmController.ComponentProvider provider = ((ServiceInfoProvider) getActivity()).getServiceInfo();

        this.timeSignalPreferences = new TimeSignalPrefUpdater(context, provider);

        // Created here, before onCreateView, so that the interval click listener and
        // onActivityResult can use it.
        this.intervalHandler = new TimeSignalIntervalEditor(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleResource(R.string.pref_category_title_time_signal);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 設定更新を停止
        timeSignalPreferences.setListener(null);
        // Dropping the listener and views stops the updater from touching views of the destroyed
        // layout.
        timeSignalPreferences.clearViews();

        preferences = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 設定更新を開始
        timeSignalPreferences.loadValues(preferences);
        timeSignalPreferences.startListening(preferences);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops on pause and restarts in onResume, so updates reach the views only while
        // the screen is resumed.
        timeSignalPreferences.stopListening(preferences);
    }
}
