/*
 * Suppression period settings screen with three pairs of a switch and a time period. onCreateView
 * wires the switches to a PreferenceChangeSaver and the period views to a shared PeriodEditor. It
 * then hands all six views to a PreferenceViewUpdater, which loads stored values and keeps
 * listening until onDestroyView. The editor's state survives recreation through the saved-instance
 * bundle under the key "periodEditor".
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.seldatro.android.res.R;
import net.seldatro.android.preference.controller.PeriodEditor;
import net.seldatro.android.preference.controller.PreferenceChangeSaver;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.preference.view.TimePeriodPreferenceView;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * 正時抑制時間帯 設定
 */
public class TimeSignalSuppressionPrefFragment extends BackButtonFragment {

    /**
     * 設定値順次反映用
     */
    private SharedPreferences preferences = null;

    /**
     * 設定保持
     */
    private PreferenceViewUpdater periodHolder = null;

    /**
     * 設定ダイアログ表示と、設定保存処理
     */
    private PeriodEditor periodEditor = null;

    /**
     * 時間帯設定用のPreferenceViewを取得し、表示形式とクリック時の処理を設定します。
     *
     * @param parent 親View
     * @return 時間帯設定用PreferenceViewのリスト
     */
    private List<TimePeriodPreferenceView> createTimePeriodPreferences(View parent) {
        final List<TimePeriodPreferenceView> list = new ArrayList<>();

        final int[] viewIds = new int[]{
                R.id.time1, R.id.time2, R.id.time3
        };

        for (int id : viewIds) {
            final TimePeriodPreferenceView view = parent.findViewById(id);
            // The 24-hour flag follows the same rule as the sound test: only reading mode 2 gives
            // 24-hour display.
            view.setIs24HourView(AppPrefs.getClockReadingMode(getContext()) == 2);
            // One PeriodEditor serves all three period views as their click listener.
            view.setOnPreferenceClickListener(periodEditor);
            list.add(view);
        }

        return list;
    }

    /**
     * 有効/無効を切り替えるスイッチのViewを取得し、ON/OFFの値保存処理を設定します。
     *
     * @param parent 親View
     * @return 切り替えスイッチ用PreferenceViewのリスト
     */
    private List<SwitchPreferenceView> createSwitchPreferences(View parent) {
        final List<SwitchPreferenceView> list = new ArrayList<>();
        // This saver reads the preferences field, so onCreateView must set that field before
        // calling here.
        final PreferenceChangeSaver saver = new PreferenceChangeSaver(preferences);

        final int[] viewIds = new int[]{
                R.id.enable1, R.id.enable2, R.id.enable3
        };

        for (int id : viewIds) {
            final SwitchPreferenceView view = parent.findViewById(id);
            view.setOnPreferenceChangeListener(saver);
            list.add(view);
        }

        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The editor is created for each new view and, after recreation, gets back the state
        // written in onSaveInstanceState.
        this.periodEditor = new PeriodEditor(this, preferences, 1);
        if (savedInstanceState != null) {
            this.periodEditor.restoreState(savedInstanceState.getParcelable("periodEditor"));
        }

        // Switches are added before periods, so the updater receives enable1 to enable3 followed
        // by time1 to time3.
        final List<PreferenceView> list = new ArrayList<>();

        final View view = inflater.inflate(R.layout.pref_time_signal_suppression, container, false);

        //  有効/無効設定
        list.addAll(createSwitchPreferences(view));
        //  時間帯設定
        list.addAll(createTimePeriodPreferences(view));
        //  戻る
        setupBackButton(view.findViewById(R.id.back));

        // periodHolder was created in onCreate, which runs before this. Loading before listening
        // shows the stored values first and then follows later changes.
        periodHolder.setPreferenceViews(list.toArray(new PreferenceView[list.size()]));
        periodHolder.loadValues(preferences);
        periodHolder.startListening(preferences);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The period editor handles its own results first; any others go to the superclass.
        if (!periodEditor.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A single updater is kept across view recreations; onDestroyView clears its views and
        // onCreateView sets new ones.
        this.periodHolder = new PreferenceViewUpdater();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleResource(R.string.pref_category_title_time_signal_suppression);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // periodEditor is only set in onCreateView, so this check covers saving state before any
        // view was created.
        if (periodEditor != null) {
            outState.putParcelable("periodEditor", periodEditor.saveState());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Listening is stopped while the preferences field is still set, since the field is
        // cleared just after.
        this.periodHolder.stopListening(preferences);

        //  設定更新を停止
        this.periodHolder.clearViews();

        preferences = null;
    }
}
