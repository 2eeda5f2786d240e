/*
 * Shows the alarm list, a test-sound button and an alarm-stream volume slider. On each resume the
 * alarms are reloaded from AppPrefs, and the same array is handed to the adapter, so adapter
 * positions index this fragment's array directly. A row tap opens the details screen for that
 * alarm's stored index. A menu-button click builds a popup whose item IDs 0 to 4 are carried out
 * by handleMenuItem through AppPrefs and AlarmController, and the list is then refreshed. The test
 * MediaPlayer is released before each new test and when the view is destroyed.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.startup.BackupNotifier;

/**
 * アラーム一覧画面用のフラグメント
 */
public class AlarmListFragment extends ClockFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, AlarmListAdapter.OnItemMenuClickListener {
    private ListView listView;
    private AlarmListAdapter adapter;
    /**
     * The same array that is passed to the adapter, kept here so that a list position picks the
     * matching alarm.
     */
    private AlarmPref.NextAlarmTime[] alarms;

    /**
     * Non-null only after a test sound was started without error, or while the previous player has
     * not yet been released.
     */
    private MediaPlayer player = null;

    /**
     * アラーム音を鳴らす
     */
    private void playAlarmSound() {
        Context context = getContext();

        // Releases the previous player first so that repeated taps do not stack players; a failure
        // here is only logged.
        if (this.player != null) {
            try {
                this.player.release();
            } catch (Exception e) {
                AppLog.debug("AlarmListFragment", "Failed to mediaPlayer.release", e);
            }
        }

        try {
            player = new MediaPlayer();
            // USAGE_ALARM makes playback follow the alarm stream, which is the stream the volume
            // bar adjusts.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build());
            // Builds an android.resource URI from the package name and the raw resource id.
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm));
            // prepare() is synchronous. On any failure the error is logged and the field is
            // cleared, so onDestroyView skips the release.
            player.prepare();
            player.start();
        } catch (Exception e) {
            AppLog.error("AlarmListFragment", e);
            player = null;
        }
    }

    private void loadAlarms() {
        // Replaces the array. Callers must also hand it to the adapter to keep positions aligned.
        this.alarms = AppPrefs.loadAlarms(getContext(), false);
    }

    private boolean handleMenuItem(MenuItem menuItem) {
        Context context = getContext();
        // The position the adapter stored on the last menu-button click. The cases below use the
        // IDs added in onMenuClick.
        final int position = adapter.getSelectedPosition();
        AlarmPref.NextAlarmTime alarm = this.alarms[position];

        switch (menuItem.getItemId()) {
            case 0:
                // 有効／無効の切り替え
                alarm.alarmEnabled = !alarm.alarmEnabled;
                AppPrefs.setAlarmEnabled(context, alarm.index, alarm.alarmEnabled);

                // Enabling resets the stored state to 0, and disabling cancels the scheduled
                // trigger. Either way, the next alarm is then recomputed.
                if (alarm.alarmEnabled) {
                    // アラーム有効にするなら状態をクリア
                    AppPrefs.setAlarmState(context, alarm.index, 0);
                } else {
                    // アラーム無効にするならトリガーもキャンセル
                    AlarmController.disableAlarm(context, getAlarmComponents(), alarm.index);
                }
                AlarmController.updateNextAlarm(context, getAlarmComponents());

                // No reload is needed here because the shown object was already updated in place.
                this.adapter.notifyDataSetChanged();

                // 表示を更新
                listView.invalidateViews();
                return true;
            case 1:
                // 上へ
                AppPrefs.moveAlarmInList(context, alarm.index, true);
                // The stored order changed, so the alarms are reloaded and the new array replaces
                // the adapter's.
                loadAlarms();
                this.adapter.setAlarms(this.alarms);
                this.adapter.notifyDataSetChanged();
                // 表示を更新
                listView.invalidateViews();
                return true;
            case 2:
                // 下へ
                AppPrefs.moveAlarmInList(context, alarm.index, false);
                loadAlarms();
                this.adapter.setAlarms(this.alarms);
                this.adapter.notifyDataSetChanged();
                // 表示を更新
                listView.invalidateViews();
                return true;
            case 3:
                // スヌーズ
                AlarmController.stopAlarm(context, getAlarmComponents(), alarm.index);
                return true;
            case 4:
                // スヌーズ中のアラームを停止
                AlarmController.stopSnooze(context, getAlarmComponents(), alarm.index);
                return true;
        }
        // Unrecognised item IDs are reported as not handled.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pref_alarm_list, container, false);

        final Context context = getContext();

        this.listView = (ListView) view.findViewById(R.id.list);
        this.adapter = new AlarmListAdapter(context);
        // Menu-button clicks in the rows are reported back to onMenuClick.
        this.adapter.setMenuListener(this);
        this.listView.setAdapter(this.adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // タップされた項目の詳細画面に遷移
                AlarmDetailsFragment fragment = new AlarmDetailsFragment();
                // Passes the alarm's stored index, not its list position, to the details screen.
                AlarmDetailsFragment.setAlarmIdArgument(fragment, alarms[position].index);
                AlarmListFragment.this.openFragment(fragment, AlarmListFragment.this.getId());
            }
        });

        //　アラーム音のテストボタン
        view.findViewById(R.id.sound_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAlarmSound();
            }
        });

        // アラーム音の音量調整
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        SeekBar volumeBar = (SeekBar) view.findViewById(R.id.volume);
        volumeBar.setMax((audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) : 0));
        volumeBar.setProgress((audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_ALARM) : 0));
        // The listener is attached after setProgress, so the initial value is not written back to
        // the stream.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (audioManager != null) {
                    // Flags 0 set the volume with no system UI; each progress change is applied
                    // immediately.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeBar.setEnabled(audioManager != null);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アラームリストの順序を初期化
        try {
            // A failure is only logged, so the screen still opens.
            AppPrefs.initAlarmListOrder(getContext());
        } catch (Exception e) {
            AppLog.warn("AlarmListFragment", e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setTitleResource(R.string.top_button_to_alarm_pref);
    }

    @Override
    public void onMenuClick(AlarmListAdapter adapter, final View view) {
        Context context = getContext();
        final int position = adapter.getSelectedPosition();

        // コンテキストメニュー表示
        PopupMenu popupMenu = new PopupMenu(context, view);

        // Items are built as follows: 0 always, 1 unless the row is first, 2 unless it is last, 3
        // for state 1 and 4 for state 2. For example, the first of three alarms with state 0 gets
        // items 0 and 2.
        AlarmPref.NextAlarmTime alarm = this.alarms[position];
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, 0, Menu.NONE,
                (alarm.alarmEnabled ? R.string.pref_context_menu_alarm_disable : R.string.pref_context_menu_alarm_enable));
        if (position > 0) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.pref_context_menu_alarm_up);
        }
        if (position < (this.alarms.length - 1)) {
            menu.add(Menu.NONE, 2, Menu.NONE, R.string.pref_context_menu_alarm_down);
        }
        int state = AppPrefs.getAlarmState(context, alarm.index);
        if (state == 1) {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.pref_context_menu_alarm_snooze);
        }
        if (state == 2) {
            menu.add(Menu.NONE, 4, Menu.NONE, R.string.pref_context_menu_alarm_stop_snooze);
        }

        // コンテキストメニュータップ時に呼ばれる
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return handleMenuItem(menuItem);
            }
        });

        // コンテキストメニュー表示
        popupMenu.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // 設定の変更を反映
        Context context = getContext();
        // Tells the backup service that the settings changed.
        BackupNotifier.dataChanged(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // アラーム音のテストを止めて解放する
        if (this.player != null) {
            // Stops the test sound and drops the player together with the view.
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so that edits made in the details screen show in the list.
        this.loadAlarms();
        this.adapter.setAlarms(this.alarms);
        this.adapter.notifyDataSetChanged();

        // 表示を更新
        this.listView.invalidateViews();
    }
}
