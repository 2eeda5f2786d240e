/*
 * Builds the general settings screen. onCreate creates the default shared preferences, a
 * PreferenceViewUpdater and six editor objects with request codes 1 to 6. onCreateView binds each
 * setting view to its editor, or to one shared PreferenceChangeSaver, and registers the views with
 * the updater. The updater loads values and listens for changes only between onResume and onPause.
 * onActivityResult offers each result to the editors in turn until one accepts it. onPause also
 * asks the alarm service to refresh widgets.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.preference.controller.PreferenceChangeSaver;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.preference.view.IntListPreferenceView;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.StringListPreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.activity.ActivityClassProvider;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.preference.ClockReadingModeEditor;
import net.seldatro.android.voiceclock.preference.ClockStreamTypeEditor;
import net.seldatro.android.voiceclock.preference.NoticeSoundTypeEditor;
import net.seldatro.android.voiceclock.preference.PlayerVersionEditor;
import net.seldatro.android.voiceclock.preference.VoiceDelayEditor;
import net.seldatro.android.voiceclock.preference.WidgetLabelStyleEditor;
import net.seldatro.android.voiceclock.preference.VoiceDelayPreferenceView;

/**
 * 全般設定画面用のフラグメント
 */
public class GeneralPreferenceFragment extends BackButtonFragment {
    /**
     * Holds the views registered in onCreateView; they are cleared in onDestroyView because they
     * do not outlive the view.
     */
    private PreferenceViewUpdater preferenceGroup;
    private SharedPreferences sharedPrefs;
    private ClockStreamTypeEditor clockStreamPref;
    private ClockReadingModeEditor clockReadingPref;
    private PlayerVersionEditor playerVersionPref;
    private VoiceDelayEditor voiceDelayPref;
    private NoticeSoundTypeEditor noticeSoundPref;
    private WidgetLabelStyleEditor widgetLabelPref;

    private void startRestoreActivity() {
        FragmentActivity activity = getActivity();
        // Does nothing when the activity does not implement ActivityClassProvider; the backup
        // method below behaves the same way.
        if (activity instanceof ActivityClassProvider) {
            Intent intent = new Intent(getContext(), ((ActivityClassProvider) activity).getRestoreScreenClass());
            startActivity(intent);
        }
    }

    private void startBackupActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ActivityClassProvider) {
            Intent intent = new Intent(getContext(), ((ActivityClassProvider) activity).getBackupScreenClass());
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pref_general, container, false);

        // 共通のリスナ
        PreferenceChangeSaver prefSaver = new PreferenceChangeSaver(sharedPrefs);

        // 設定項目をリストアップ
        ArrayList<PreferenceView> prefs = new ArrayList<>();
        IntListPreferenceView clockStreamPrefView = ((IntListPreferenceView) view.findViewById(R.id.clock_stream_type));
        clockStreamPrefView.setOnPreferenceClickListener(this.clockStreamPref);
        prefs.add(clockStreamPrefView);
        IntListPreferenceView clockReadingPrefView = ((IntListPreferenceView) view.findViewById(R.id.clock_reading_mode));
        clockReadingPrefView.setOnPreferenceClickListener(this.clockReadingPref);
        prefs.add(clockReadingPrefView);
        IntListPreferenceView playerVersionPrefView = ((IntListPreferenceView) view.findViewById(R.id.player_version));
        // Gives this view a default value of 1.
        playerVersionPrefView.setDefaultValue(1);
        playerVersionPrefView.setOnPreferenceClickListener(this.playerVersionPref);
        prefs.add(playerVersionPrefView);
        VoiceDelayPreferenceView voiceDelayPrefView = (VoiceDelayPreferenceView) view.findViewById(R.id.voice_delay);
        voiceDelayPrefView.setOnPreferenceClickListener(this.voiceDelayPref);
        prefs.add(voiceDelayPrefView);
        // Switches save through the shared PreferenceChangeSaver instead of an editor.
        SwitchPreferenceView silentPref = (SwitchPreferenceView) view.findViewById(R.id.auto_silent_mode);
        silentPref.setOnPreferenceChangeListener(prefSaver);
        prefs.add(silentPref);
        StringListPreferenceView noticeSoundPrefView = ((StringListPreferenceView) view.findViewById(R.id.notice_sound_type));
        // This list holds strings, so its default is the string "2".
        noticeSoundPrefView.setDefaultValue("2");
        noticeSoundPrefView.setOnPreferenceClickListener(this.noticeSoundPref);
        prefs.add(noticeSoundPrefView);

        // テスト実行ボタン
        PreferenceView soundTest = ((PreferenceView) view.findViewById(R.id.sound_test));
        soundTest.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preference) {
                // サウンドテスト画面へ遷移
                SoundTestFragment fragment = new SoundTestFragment();
                GeneralPreferenceFragment.this.openFragment(fragment, GeneralPreferenceFragment.this.getId());
            }
        });

        // ウィジェット項目に表示するラベルの表示方法
        StringListPreferenceView widgetLabelStylePrefView = (StringListPreferenceView) view.findViewById(R.id.widget_label_style);
        widgetLabelStylePrefView.setOnPreferenceClickListener(this.widgetLabelPref);
        prefs.add(widgetLabelStylePrefView);

        // ウィジェットの背景を表示しない
        SwitchPreferenceView disableWidgetBackgroundPrefView = ((SwitchPreferenceView) view.findViewById(R.id.disable_widget_background));
        disableWidgetBackgroundPrefView.setOnPreferenceChangeListener(prefSaver);
        prefs.add(disableWidgetBackgroundPrefView);

        // ウィジェットに小サイズのアイコンを使う
        SwitchPreferenceView widgetUsingSmallIconPrefView = ((SwitchPreferenceView) view.findViewById(R.id.widget_using_small_icon));
        widgetUsingSmallIconPrefView.setOnPreferenceChangeListener(prefSaver);
        prefs.add(widgetUsingSmallIconPrefView);

        // バックアップボタン
        PreferenceView backup = ((PreferenceView) view.findViewById(R.id.backup));
        backup.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preference) {
                GeneralPreferenceFragment.this.startBackupActivity();
            }
        });

        // 復元ボタン（レシーバー画面を開始）
        PreferenceView restore = ((PreferenceView) view.findViewById(R.id.restore));
        restore.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preference) {
                GeneralPreferenceFragment.this.startRestoreActivity();
            }
        });

        // 戻るボタンのリスナを設定
        setupBackButton(view.findViewById(R.id.back));

        // The array keeps the order in which the views were added.
        PreferenceView[] preferenceViews = prefs.toArray(new PreferenceView[0]);
        this.preferenceGroup.setPreferenceViews(preferenceViews);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first editor that returns true consumes the result, and later editors are not asked.
        // A request code no editor claims goes to the superclass.
        if (this.clockStreamPref.onActivityResult(requestCode, resultCode, data)) {
            // ok
        } else if (this.clockReadingPref.onActivityResult(requestCode, resultCode, data)) {
            // ok
        } else if (this.playerVersionPref.onActivityResult(requestCode, resultCode, data)) {
            // ok
        } else if (this.voiceDelayPref.onActivityResult(requestCode, resultCode, data)) {
            // ok
        } else if (this.noticeSoundPref.onActivityResult(requestCode, resultCode, data)) {
            // ok
        } else if (this.widgetLabelPref.onActivityResult(requestCode, resultCode, data)) {
            // ok
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferenceGroup = new PreferenceViewUpdater();
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // Request codes 1 to 6 must stay distinct so that onActivityResult routes each result to
        // the editor that started it. VoiceDelayEditor is the only editor not given the shared
        // preferences.
        this.clockStreamPref = new ClockStreamTypeEditor(this, this.sharedPrefs, 1);
        this.clockReadingPref = new ClockReadingModeEditor(this, this.sharedPrefs, 2);
        this.playerVersionPref = new PlayerVersionEditor(this, this.sharedPrefs, 3);
        this.voiceDelayPref = new VoiceDelayEditor(this, 4);
        this.noticeSoundPref = new NoticeSoundTypeEditor(this, this.sharedPrefs, 5);
        this.widgetLabelPref = new WidgetLabelStyleEditor(this, this.sharedPrefs, 6);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setTitleResource(R.string.top_button_to_misc_pref);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        this.preferenceGroup.clearViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values are loaded before listening starts, so the views show the stored state first.
        this.preferenceGroup.loadValues(this.sharedPrefs);
        this.preferenceGroup.startListening(this.sharedPrefs);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches startListening in onResume, so no updates arrive while the screen is paused.
        this.preferenceGroup.stopListening(this.sharedPrefs);
        AppLog.verbose("GenPrefFragment", "onPause: Start updating widget");

        try {
            Context context = getContext();
            // Widgets are refreshed on leaving so they reflect any widget settings changed here.
            // Any failure, including getAlarmComponents() throwing, is only logged.
            Intent intent = new Intent(IntentActions.actionName(context, "UpdateWidgets"));
            intent.putExtra("WidgetClass", 0);
            // Targets the service class named by the activity. If getAlarmComponents throws, the
            // catch below only logs the error.
            intent.setClass(context, getAlarmComponents().getServiceClass());
            context.startService(intent);
        } catch (Exception e) {
            AppLog.warn("GenPrefFragment", e);
        }

        AppLog.verbose("GenPrefFragment", "onPause: end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy drops every reference; a re-created fragment rebuilds them in onCreate.
        this.preferenceGroup = null;
        this.sharedPrefs = null;
        this.clockStreamPref = null;
        this.clockReadingPref = null;
        this.playerVersionPref = null;
        this.voiceDelayPref = null;
        this.noticeSoundPref = null;
        this.widgetLabelPref = null;
    }
}
