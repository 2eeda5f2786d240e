/*
 * Edits the settings of one alarm, chosen by the "AlarmId" fragment argument. Each preference view
 * is bound to a SharedPreferences key that includes that id. onCreate reads the id and creates
 * five editors with request codes 1 to 5, plus the store that loads and watches values.
 * onCreateView binds the views and starts the store listening, and onDestroyView stops it.
 * onActivityResult passes results to the file browser handler for code 6, or to the first editor
 * that accepts them. A chosen external file is moved into internal storage under a per-alarm name
 * before its path is saved.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.dialog.MessageDialog;
import net.seldatro.android.preference.controller.IntListPreferenceEditor;
import net.seldatro.android.preference.controller.PreferenceChangeSaver;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.preference.controller.StringPreferenceEditor;
import net.seldatro.android.preference.controller.TimePreferenceEditor;
import net.seldatro.android.preference.view.IntListPreferenceView;
import net.seldatro.android.preference.view.NumberAndUnitPreferenceView;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.SingleValuePreferenceView;
import net.seldatro.android.preference.view.StringPreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.preference.view.TimePreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.activity.ServiceInfoProvider;
import net.seldatro.android.voiceclock.common.AlarmController.ComponentProvider;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.preference.AlarmDayOfWeekEditor;
import net.seldatro.android.voiceclock.preference.AlarmDayOfWeekPreferenceView;
import net.seldatro.android.voiceclock.preference.AlarmEnabledPrefUpdater;
import net.seldatro.android.voiceclock.preference.AlarmRingDurationPreferenceView;
import net.seldatro.android.voiceclock.preference.ExternalSoundPreferenceView;
import net.seldatro.android.voiceclock.preference.IntValueEditor;

/**
 * アラームの詳細設定を行うフラグメント
 */
public class AlarmDetailsFragment extends ClockFragment {

    /**
     * アラーム設定値のセーブ・ロード制御
     */
    private PreferenceViewUpdater alarmPreferenceStore;

    /**
     * 設定値のセーブ制御
     */
    private SharedPreferences preferences;

    /**
     * Preference文字列値の編集ロジック
     */
    private StringPreferenceEditor stringEditor = null;

    /**
     * Preference数値リスト値の編集ロジック
     */
    private IntListPreferenceEditor intListEditor = null;

    /**
     * Preference時刻値の編集ロジック
     */
    private TimePreferenceEditor timeEditor = null;

    /**
     * 繰り返し曜日タイプ設定値の編集ロジック
     */
    private AlarmDayOfWeekEditor dayOfWeekEditor = null;

    /**
     * 数値編集ロジック
     */
    private IntValueEditor numberEditor = null;

    /**
     * アラームID
     */
    private int alarmId = -1;

    /**
     * ファイルブラウザで選択されたファイルをSharedPreferenceに保存する
     *
     * @param resultCode     OKボタンが押された場合Activity.RESULT_OK、キャンセルの場合Activity.RESULT_CANCELED
     * @param selectedResult ファイルブラウザから返されたIntent
     */
    private void onSoundFileResult(final int resultCode,
                                   final Intent selectedResult){
        // Only a confirmed selection is handled. A cancel leaves the stored path and name
        // unchanged, and data is read only in this branch.
        if (resultCode == android.app.Activity.RESULT_OK) {
            final String displayName = selectedResult.getStringExtra("FileName");

            // A result without "SelectedPath" saves nothing. When "IsExternal" is missing it
            // counts as false, and the path is stored as given.
            final String externalPath = selectedResult.getStringExtra("SelectedPath");
            if (externalPath != null) {
                final boolean isExternalPath = selectedResult.getBooleanExtra("IsExternal", false);
                if (isExternalPath) {
                    // 一時ファイルをアプリの内部ストレージへ移動する
                    final String fileName = "AlarmSoundExt#ID#".replace("#ID#", String.valueOf(this.alarmId));
                    final File destFile = new File(this.getContext().getFilesDir(), fileName);
                    final File sourceFile = new File(externalPath);
                    boolean isOk = false;

                    // An older copy must be deleted before the rename. If deletion fails, isOk
                    // stays false and the rename is not tried.
                    if (destFile.exists()) {
                        if (destFile.delete()) {
                            isOk = true;
                        }
                    } else {
                        isOk = true;
                    }
                    if (isOk) {
                        // renameTo reports failure by returning false instead of throwing. That
                        // result alone decides between saving and showing the error dialog.
                        isOk = sourceFile.renameTo(destFile);
                    }

                    // The saved value is the absolute path of the internal copy, not the original
                    // external path.
                    if (isOk) {
                        // 保存
                        this.saveSoundExtPath(destFile.getAbsolutePath(), displayName);
                    } else {
                        // On failure the previously stored path and name stay as they were. The
                        // message dialog uses request code 100, which is outside the codes 1 to 6
                        // routed in onActivityResult.
                        AppLog.debug("AlarmDetailsFragment", "onSoundExtPathEditorResult: Failed to move tmp file");

                        // メッセージを表示する
                        new MessageDialog.Builder(this, 100)
                                .setMessage(getString(R.string.file_browser_failed_to_load_external_file))
                                .show();
                    }
                } else {
                    // 保存
                    this.saveSoundExtPath(externalPath, displayName);
                }
            }
        }
    }

    /**
     * 外部音楽ファイルパスをSharedPreferenceに保存する
     *
     * @param path        外部音楽ファイルパス
     * @param displayName 外部音楽ファイルの表示名
     */
    private void saveSoundExtPath(final String path,
                                  final String displayName) {
        final Context context = this.getContext();

        // Both keys are built from the alarm id, so each alarm keeps its own path and display
        // name.
        android.content.SharedPreferences.Editor editor = this.preferences.edit().putString(
                AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_ext_path_format, this.alarmId),
                path);
        final String nameKey = AppPrefs.getStringWithId(context, R.string.pref_key_alarm_sound_ext_file_name_format, this.alarmId);
        // A null display name removes the key, so a name left over from an earlier file is not
        // shown next to the new path.
        if (displayName != null) {
            editor.putString(nameKey, displayName);
        } else {
            editor.remove(nameKey);
        }
        // apply() updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    /**
     * PreferenceViewにアラームIDに対応したキーを設定する
     *
     * @param preference PreferenceView
     * @param formatKey  アラームIDを埋め込むフォーマットキー
     */
    private void applyPreferenceKey(final SingleValuePreferenceView preference, final int formatKey) {
        final Context context = preference.getContext();
        // Each key is built from one format string resource and this.alarmId, so the same layout
        // edits a different set of keys for each alarm.
        preference.setPreferenceKey(AppPrefs.getStringWithId(context, formatKey, this.alarmId));
    }

    /**
     * フラグメントの引数にアラームIDを設定する
     *
     * @param fragment 対象Fragment
     * @param id       アラームID
     */
    public static void setAlarmIdArgument(final AlarmDetailsFragment fragment,
                                          final int id) {
        // If getArguments() returned null, a new Bundle is created and passed to setArguments().
        // Otherwise the id is written into the existing bundle and setArguments() is not called.
        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("AlarmId", id);

        if (fragment.getArguments() == null) {
            fragment.setArguments(bundle);
        }
    }

    /**
     * ファイルブラウザを起動する
     */
    private void openFileBrowser() {
        // The file browser opens only when the host activity implements ServiceInfoProvider.
        // Otherwise tapping the sound file row does nothing.
        final FragmentActivity activity = this.getActivity();
        if (activity != null && activity instanceof ServiceInfoProvider) {
            final ComponentProvider cp = ((ServiceInfoProvider) activity).getServiceInfo();

            final Intent intent = new Intent(this.getContext().getApplicationContext(), cp.getFileBrowserClass());
            intent.putExtra("RootDirectory", Environment.getExternalStorageDirectory().getAbsolutePath());
            intent.putExtra("Title", this.getContext().getString(R.string.activity_title_pref_alarm_list));
            // Request code 6 is matched in onActivityResult and must stay distinct from the editor
            // codes 1 to 5 set in onCreate().
            this.startActivityForResult(intent, 6);
        }
    }

    /**
     * PreferenceViewの各種初期化を行う
     *
     * @param root レイアウト
     */
    private void initPreferences(final View root) {
        // This requires onCreate() to have created the editors and alarmPreferenceStore.
        final ArrayList<PreferenceView> preferenceList = new ArrayList<>();
        // One saver is shared by both switch views and writes their changes straight to
        // preferences. The other views go through the editors instead.
        final PreferenceChangeSaver pcs = new PreferenceChangeSaver(this.preferences);

        // 有効・無効設定値
        SwitchPreferenceView enabledView = (SwitchPreferenceView) root.findViewById(R.id.enabled);
        this.applyPreferenceKey(enabledView, R.string.pref_key_alarm_enabled_format);
        preferenceList.add(enabledView);
        enabledView.setOnPreferenceChangeListener(pcs);


        // アラーム名
        StringPreferenceView nameView = (StringPreferenceView) root.findViewById(R.id.name);
        this.applyPreferenceKey(nameView, R.string.pref_key_alarm_label_format);
        preferenceList.add(nameView);
        nameView.setOnPreferenceClickListener(this.stringEditor);

        // 時刻
        TimePreferenceView timeView = (TimePreferenceView) root.findViewById(R.id.time);
        this.applyPreferenceKey(timeView, R.string.pref_key_alarm_time_format);
        // The time picker uses 24-hour display only when the saved clock reading mode is 2.
        timeView.setIs24HourView(AppPrefs.getClockReadingMode(this.getContext()) == 2); // 24時間指定か否かにより表示を変える
        preferenceList.add(timeView);
        timeView.setOnPreferenceClickListener(this.timeEditor);

        // 繰り返し設定
        IntListPreferenceView repeatTypeView = (IntListPreferenceView) root.findViewById(R.id.repeat_type);
        this.applyPreferenceKey(repeatTypeView, R.string.pref_key_alarm_repeat_type_format);
        preferenceList.add(repeatTypeView);
        // intListEditor also serves the ring type and sound type rows. numberEditor likewise
        // serves snooze interval, snooze count and ring duration.
        repeatTypeView.setOnPreferenceClickListener(this.intListEditor);

        // 繰り返す曜日
        AlarmDayOfWeekPreferenceView dayOfWeekView = (AlarmDayOfWeekPreferenceView) root.findViewById(R.id.day_of_week);
        // This view, ring duration and external sound are given the alarm id through setAlarmId
        // instead of a key from applyPreferenceKey.
        dayOfWeekView.setAlarmId(this.alarmId);
        preferenceList.add(dayOfWeekView);
        dayOfWeekView.setOnPreferenceClickListener(this.dayOfWeekEditor);

        // スヌーズ設定有効かどうか
        final SwitchPreferenceView snoozeEnabledView = (SwitchPreferenceView) root.findViewById(R.id.snooze_enabled);
        this.applyPreferenceKey(snoozeEnabledView, R.string.pref_key_alarm_snooze_enabled_format);
        preferenceList.add(snoozeEnabledView);
        snoozeEnabledView.setOnPreferenceChangeListener(pcs);

        // スヌーズ間隔
        final NumberAndUnitPreferenceView snoozeIntervalView = (NumberAndUnitPreferenceView) root.findViewById(R.id.snooze_interval);
        this.applyPreferenceKey(snoozeIntervalView, R.string.pref_key_alarm_snooze_interval_format);
        preferenceList.add(snoozeIntervalView);
        snoozeIntervalView.setOnPreferenceClickListener(this.numberEditor);

        // スヌーズ回数
        final NumberAndUnitPreferenceView snoozeMaxTimesView = (NumberAndUnitPreferenceView) root.findViewById(R.id.snooze_max_times);
        this.applyPreferenceKey(snoozeMaxTimesView, R.string.pref_key_alarm_snooze_max_times_format);
        preferenceList.add(snoozeMaxTimesView);
        snoozeMaxTimesView.setOnPreferenceClickListener(this.numberEditor);

        // アラーム報知タイプ
        final IntListPreferenceView ringTypeView = (IntListPreferenceView) root.findViewById(R.id.ring_type);
        this.applyPreferenceKey(ringTypeView, R.string.pref_key_alarm_ring_type_format);
        preferenceList.add(ringTypeView);
        ringTypeView.setOnPreferenceClickListener(this.intListEditor);

        // 鳴動時間
        final AlarmRingDurationPreferenceView ringDurationView = (AlarmRingDurationPreferenceView) root.findViewById(R.id.ring_duration);
        ringDurationView.setAlarmId(this.alarmId);
        preferenceList.add(ringDurationView);
        ringDurationView.setOnPreferenceClickListener(this.numberEditor);

        // アラームサウンドタイプ
        final IntListPreferenceView soundTypeView = (IntListPreferenceView) root.findViewById(R.id.sound_type);
        this.applyPreferenceKey(soundTypeView, R.string.pref_key_alarm_sound_type_format);
        preferenceList.add(soundTypeView);
        soundTypeView.setOnPreferenceClickListener(this.intListEditor);

        // 外部音楽ファイルパス
        final ExternalSoundPreferenceView soundExtPathView = (ExternalSoundPreferenceView) root.findViewById(R.id.sound_ext_path);
        soundExtPathView.setAlarmId(this.alarmId);
        preferenceList.add(soundExtPathView);
        // Tapping the row starts the file browser. The result comes back through onActivityResult
        // with request code 6.
        soundExtPathView.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
                @Override
                public void onPreferenceClick(final PreferenceView v) {
                    onSoundExtClicked();
                }
            }
        );

        // PreferenceをPreferenceStoreに登録
        this.alarmPreferenceStore.setPreferenceViews(preferenceList.toArray(new PreferenceView[preferenceList.size()]));
        this.alarmPreferenceStore.loadValues(this.preferences);
        this.alarmPreferenceStore.startListening(this.preferences);
    }

    /**
     * 外部音楽ファイルの選択ボタンが押されたときの処理を行う
     */
    private void onSoundExtClicked() {
        this.openFileBrowser();
    }


    /**
     * アラームの各種詳細設定を行う画面を作成する
     *
     * @param inflater           レイアウトの作成用インフレータ
     * @param container          親レイアウト
     * @param savedInstanceState 復元情報
     *
     * @return アラームの各種詳細設定を行う画面のView
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.alarm_details_fragment, container, false);

        // PreferenceViewの初期化
        this.initPreferences(result);

        return result;
    }

    /**
     * ファイルブラウザや各種編集ダイアログの結果を受け取る
     *
     * @param requestCode 要求コード
     * @param resultCode  OKが押された場合Activity.RESULT_OK,キャンセルが押された場合Activity.RESULT_CANCELED
     * @param data        呼び出し先から引き渡された値
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The extras are logged only when data is present; otherwise "null" is printed.
        AppLog.debug("AlarmDetailsFragment", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + (data != null ? data.getExtras() : "null"));
        // Code 6 is checked before any editor, so the file browser result never reaches the
        // editors.
        if (requestCode == 6) {
            // 外部音楽ファイルの選択処理
            this.onSoundFileResult(resultCode, data);
        } else if (!this.stringEditor.onActivityResult(requestCode, resultCode, data)
                && !this.intListEditor.onActivityResult(requestCode, resultCode, data)
                && !this.timeEditor.onActivityResult(requestCode, resultCode, data)
                && !this.dayOfWeekEditor.onActivityResult(requestCode, resultCode, data)
                && !this.numberEditor.onActivityResult(requestCode, resultCode, data)) {
            // The chain stops at the first editor whose onActivityResult returns true. Only
            // when all return false does super receive the result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * フラグメント生成時の初期化を行う
     *
     * @param savedInstanceState アクティビティサスペンド情報。ない場合null
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing AlarmId argument yields -1, which onResume() rejects.
        this.alarmId = this.getArguments().getInt("AlarmId", -1);

        // All alarms share the default preferences file and are told apart only by the ids inside
        // the keys.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // Request codes 1 to 5 must stay distinct from each other, from 6 and from 100, because
        // onActivityResult routes results by these numbers alone.
        this.stringEditor = new StringPreferenceEditor(this, this.preferences, 1);
        this.intListEditor = new IntListPreferenceEditor(this, this.preferences, 2);
        this.timeEditor = new TimePreferenceEditor(this, this.preferences, 3);
        this.dayOfWeekEditor = new AlarmDayOfWeekEditor(this, this.preferences, 4);
        this.numberEditor = new IntValueEditor(this, this.preferences, 5);

        // AlarmEnabledPrefUpdater is given the application context, the alarm id and the
        // activity's component provider.
        final FragmentActivity activity = this.getActivity();
        if (activity != null && activity instanceof ServiceInfoProvider) {
            final ComponentProvider cp = ((ServiceInfoProvider) activity).getServiceInfo();
            alarmPreferenceStore = new AlarmEnabledPrefUpdater(this.getContext().getApplicationContext(), this.alarmId, cp);
        } else {
            AppLog.error("AlarmDetailsFragment", "onCreate: Activity does not implement ServiceInfoProvider!");
            // alarmId is reset to -1 so onResume() rejects the screen. alarmPreferenceStore stays unset
            // in this branch.
            this.alarmId = -1;
        }

        // 編集ロジックの状態を復元
        if (savedInstanceState != null) {
            // The bundle keys must match those written in onSaveInstanceState().
            this.stringEditor.restoreState(savedInstanceState.getParcelable("stringPreferenceEditor"));
            this.intListEditor.restoreState(savedInstanceState.getParcelable("intListPreferenceEditor"));
            this.timeEditor.restoreState(savedInstanceState.getParcelable("timePreferenceEditor"));
            this.dayOfWeekEditor.restoreState(savedInstanceState.getParcelable("dayOfWeekEditor"));
            this.numberEditor.restoreState(savedInstanceState.getParcelable("intValueEditor"));
        }
    }

    /**
     * Viewの作成後の処理
     *
     * @param view               作成されたView
     * @param savedInstanceState 復元情報
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title is set and the options menu enabled once the view exists.
        super.onViewCreated(view, savedInstanceState);
        this.setTitleResource(R.string.pref_title_alarm_details);
        this.setHasOptionsMenu(true);
    }

    /**
     * サスペンド情報を保存する
     *
     * @param outState サスペンド情報
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each editor's saved state goes under the key that onCreate reads back when the fragment
        // is recreated.
        outState.putParcelable("stringPreferenceEditor", this.stringEditor.saveState());
        outState.putParcelable("intListPreferenceEditor", this.intListEditor.saveState());
        outState.putParcelable("timePreferenceEditor", this.timeEditor.saveState());
        outState.putParcelable("dayOfWeekEditor", this.dayOfWeekEditor.saveState());
        outState.putParcelable("intValueEditor", this.numberEditor.saveState());
    }

    /**
     * 設定値の監視を終了し、登録を解除する
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The store stops listening before its views are cleared.
        this.alarmPreferenceStore.stopListening(this.preferences);
        this.alarmPreferenceStore.clearViews();
    }

    /**
     * アラームIDの有無を判断する
     */
    @Override
    public void onResume() {
        super.onResume();

        // Valid alarm ids are 0 to 19. For example, -1 from a missing argument or an unsupported
        // activity, or 20, pops back to the previous screen.
        if (this.alarmId < 0 || this.alarmId >= 20) {
            this.getFragmentManager().popBackStack(); // 無効なアラームIDの場合に前画面に戻る
        }
    }

    /**
     * クラスメンバのクリアを行う
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // All fields are reset and alarmId returns to -1, so a later onResume() without a new
        // onCreate() would reject the screen.
        this.preferences = null;
        // The editors and the store are released here. They are rebuilt only by a new onCreate.
        this.alarmPreferenceStore = null;
        this.stringEditor = null;
        this.intListEditor = null;
        this.timeEditor = null;
        this.dayOfWeekEditor = null;
        this.numberEditor = null;
        this.alarmId = -1;
    }
}
