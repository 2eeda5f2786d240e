/*
 * Shows the screen for one alarm, identified by alarmId and loaded as a NextAlarmTime. The user
 * drags the icon onto the drop area to call AlarmController.stopSnooze, or taps the drop area
 * while the alarm's state is 1 to call AlarmController.stopAlarm. onCreate and onNewIntent pick
 * the alarm through setupByIntent, or onCreate restores it from the saved id. updateButtons and
 * onIconDrag then set the drop area's text, background and click listener from isDragHovering and
 * alarm.state. Touching the icon starts a drag and hides the icon, the drag events track hovering,
 * and the drag end shows the icon again. When no usable alarm is found, the screen finishes
 * through a posted finish.
 */
package net.seldatro.android.voiceclock.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.dialog.BaseDialogFragment;
import net.seldatro.android.dialog.message.MessageDialogBuilder;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * アラーム停止画面のベース実装
 */
public abstract class AlarmStopScreenBase extends AppCompatActivity implements BaseDialogFragment.DialogCallback, ServiceInfoProvider {
    /**
     * 停止ボタンのドラッグ状態
     */
    private boolean isDragHovering = false;
    /**
     * 対象アラームID
     */
    private int alarmId = -1;
    /**
     * 対象アラーム
     */
    private NextAlarmTime alarm = null;
    /**
     * アイコン画像の View
     */
    private ImageView icon;
    /**
     * スヌーズ解除ボタン
     */
    private Button dropArea;
    /**
     * タイミング処理用 Handler
     */
    private Handler handler;
    /**
     * スヌーズボタンの OnClickListener
     */
    private final View.OnClickListener snoozeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the field alarmId at click time, so it targets whichever alarm the latest
            // setupByIntent or restoreState selected.
            AlarmController.stopAlarm(AlarmStopScreenBase.this, getServiceInfo(), alarmId);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogResult(int dialogId, int buttonWhich, Intent data) {

        // Only dialog id 1, the stopped-message dialog built in showStoppedDialog, closes the
        // screen. Its finish is posted to the main-thread handler rather than called inside the
        // callback.
        if (dialogId == 1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

    }

    /**
     * 「アラームを停止しました」を表すメッセージを構築する
     *
     * @return メッセージ
     */
    private String buildStopMessage(NextAlarmTime alarm) {
        // The template depends on snoozeEnabled, and #NAME# is replaced with the label, or with
        // the null-label string when the label is null. When loadAlarm returned null, the
        // exception thrown here is caught in showStoppedDialog and no dialog is shown.
        String msg;
        if (alarm.snoozeEnabled) {
            msg = getString(R.string.stop_alarm_msg_succeeded);
        } else {
            msg = getString(R.string.stop_alarm_msg_disabled);
        }

        msg = msg.replace("#NAME#",
                alarm.label == null ? getString(R.string.pref_value_alarm_label_null) : alarm.label);

        return msg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stop_alarm);

        // メインスレッド用 Handler
        handler = new Handler();

        // ドロップエリアのセットアップ
        dropArea = (Button) findViewById(R.id.drop_area);
        // dropArea must be assigned before restoreState or setupByIntent runs below, because
        // updateButtons and the drag handler write to it.
        dropArea.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return onIconDrag(v, event);
            }
        });

        // アイコン画像のタッチ設定
        icon = (ImageView) findViewById(R.id.icon);
        icon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onIconTouch((ImageView) v, event);
            }
        });

        // A saved state carries only alarmId. After recreation the alarm is reloaded, and
        // restoreState does not call showStoppedDialog. On first creation, the launching Intent
        // decides the alarm.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            setupByIntent(getIntent(), true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the id is saved; the alarm is reloaded on restore, and isDragHovering starts false
        // in the new instance.
        outState.putInt("alarmId", alarmId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);

        // A new Intent reaching the running screen selects the alarm again. It first removes any
        // stopped dialog that is still shown.
        setupByIntent(data, false);
    }

    /**
     * 保存された状態を復元する
     *
     * @param savedInstanceState saved state
     */
    private void restoreState(Bundle savedInstanceState) {
        // データを戻す
        alarmId = savedInstanceState.getInt("alarmId", -1);
        // An id outside 0 to 19, including the -1 default when nothing was saved, gives a null
        // alarm, and the screen then finishes.
        alarm = loadAlarm(alarmId);

        if (alarm != null) {
            updateButtons();
        } else {
            // 設定解析に失敗したら、単に終了する
            finishDelayed();
        }
    }

    /**
     * 指定された Intent に従ってセットアップを行う。
     * @param data 指定する Intent
     * @param isOnCreate onCreate 中なら true、それ以外は false
     */
    private void setupByIntent(Intent data, boolean isOnCreate) {
        AppLog.debug("AlarmStopScr", "setupByIntent: start. onCreate = " + isOnCreate + ", intent = " + data);

        if (!isOnCreate) {
            // 表示中の停止完了ダイアログを閉じる
            dismissStoppedDialog();
        }

        // 対象となるアラームIDを取得する
        String actionInput = IntentActions.simpleName(data.getAction());
        // The ids arrive as an int array extra. Only the first element is used, and a missing or
        // empty array means -1.
        int[] alarmIdsExtra = data.getIntArrayExtra("AlarmId");

        // 対象アラームの確認
        if ("AlarmIsStopped".equals(actionInput)) {
            // 指定のアラームIDを対象とし、停止完了ダイアログを表示する
            this.alarmId = (alarmIdsExtra == null) || (alarmIdsExtra.length == 0) ? -1 : alarmIdsExtra[0];
            // For AlarmIsStopped, the alarm is loaded here so the dialog text can use it, and it
            // is loaded again at the common step below.
            this.alarm = loadAlarm(this.alarmId);
            showStoppedDialog();
        } else if ("AlarmIsInSnooze".equals(actionInput)) {
            // 指定のアラームIDを対象とし、表示するだけで特に何もしない
            this.alarmId = (alarmIdsExtra == null) || (alarmIdsExtra.length == 0) ? -1 : alarmIdsExtra[0];
        } else {
            // 指定アラームが不明な場合は、鳴動中（AWAITING）の最初の１件を取得する
            int alarmId;
            // For any other action, an id from the Intent wins. Otherwise the first stored alarm
            // in state 1 is used: stored ids {3, 7} give 3, and none gives -1.
            if ((alarmIdsExtra != null) && (alarmIdsExtra.length > 0)) {
                alarmId = alarmIdsExtra[0];
            } else {
                // Intent 中に見つからなければ、保存されている鳴動中アラームを取得する
                int[] awaitingAlarmIds = AppPrefs.getAlarmIdsByState(this, 1);
                alarmId = awaitingAlarmIds.length > 0 ? awaitingAlarmIds[0] : -1;
            }

            this.alarmId = alarmId;

            // Only this branch returns early on -1. The two named actions fall through to
            // loadAlarm, which returns null for -1 and so also ends in finishDelayed.
            if (alarmId == -1) {
                if (!isFinishing()) {
                    finishDelayed();
                }
                return;
            }

        }

        this.alarm = loadAlarm(this.alarmId);
        if (this.alarm != null) {
            updateButtons();
        } else {
            // 設定解析に失敗したら、単に終了する
            finishDelayed();
        }
    }

    /**
     * アラームをロードする
     * @param alarmId アラームID
     * @return アラーム
     */
    private NextAlarmTime loadAlarm(int alarmId) {
        NextAlarmTime a = null;
        // The range check reads the field this.alarmId, not the parameter, so the field must be
        // set first. Each caller in this class passes the field's current value.
        if ((this.alarmId >= 0) && (this.alarmId < 20)) {
            a = AppPrefs.loadAlarm(this, alarmId);
        }

        return a;
    }

    /**
     * ボタン等に表示するメッセージの雛形から由来情報を利用してメッセージを作成する
     *
     * @param stringId String リソースのID。由来情報を含む雛形が指定されている。
     * @return メッセージ
     */
    private String getButtonText(int stringId) {
        // Replaces #NAME# in the chosen template with the alarm label, or with the null-label
        // string when the label is null.
        String text = getString(stringId);
        String label = alarm.label;
        if (label == null) {
            label = getString(R.string.pref_value_alarm_label_null);
        }
        return text.replace("#NAME#", label);
    }

    /**
     * アイコンのドラッグイベントを処理する
     *
     * @return 終了処理中なら false、それ以外は true
     */
    private boolean onIconDrag(View v, DragEvent event) {

        // Once finish has been called, drag events return false and the drop area is no longer
        // changed.
        if (isFinishing()) {
            // 終了するアクティビティでは何もしない
            return false;
        }

        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:
                AppLog.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_STARTED");
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                AppLog.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_ENTERED");
                // 当たっている
                isDragHovering = true;

                // Entering sets isDragHovering, which ACTION_DROP requires before it stops
                // anything. It also switches the background and the text to the hit style.
                dropArea.setBackgroundResource(R.drawable.drop_area_hit_bg);
                dropArea.setText(getButtonText(R.string.stop_alarm_stop_button_hit));
                return true;

            case DragEvent.ACTION_DRAG_EXITED:
                AppLog.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_EXITED");
                // 当たっていない
                isDragHovering = false;

                dropArea.setBackgroundResource(R.drawable.drop_area_normal_bg);

                // Leaving restores the same text, background and click listener that updateButtons
                // sets when not hovering, chosen by whether alarm.state is 1.
                if (alarm.state == 1) {
                    // 鳴動中の場合は、スヌーズボタンを表示する
                    dropArea.setText(getButtonText(R.string.stop_alarm_snooze_button));
                    dropArea.setOnClickListener(snoozeClickListener);
                } else {
                    // 鳴動中ではないため、クリック時の処理を解除する
                    dropArea.setText(getButtonText(R.string.stop_alarm_stop_button));
                    dropArea.setOnClickListener(null);
                }

                return true;

            case DragEvent.ACTION_DROP:
                AppLog.debug("AlarmStopScr", "onIconDrag: ACTION_DROP");
                // A drop counts only if the icon entered the drop area and did not leave it again.
                if (isDragHovering) {

                    // アラームを停止する
                    AppLog.debug("AlarmStopScr","onIconDrag: Stopping alarm and snooze. alarmId = " + alarmId);

                    // The id and the application context are copied now, so the delayed call uses
                    // this drop's alarm even if a new Intent changes alarmId within the 100 ms.
                    final int id = this.alarmId;
                    final Context appContext = getApplicationContext();

                    // 少し遅延させて停止する
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlarmController.stopSnooze(appContext, getServiceInfo(), id);
                        }
                    }, 100);

                }
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                // DRAG_ENDED arrives whether or not the drop hit, so the icon hidden in
                // onIconTouch is always shown again here. No exit follows a drop, so the hover
                // flag is cleared here too.
                AppLog.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_ENDED");
                isDragHovering = false;

                // アイコンを再表示させる
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        icon.setVisibility(View.VISIBLE);
                    }
                });

                return true;

            default:
                AppLog.debug("AlarmStopScr", "onIconDrag: Unknown action(" + event.getAction() + ")");
                break;

        }

        // Location updates and unknown actions also end here with true.
        return true;
    }

    /**
     * アイコン画像の View のタッチイベントを処理する
     *
     * @param v     View
     * @param event イベント
     */
    private boolean onIconTouch(ImageView v, MotionEvent event) {
        // Only ACTION_DOWN starts a drag, passing the ImageView itself as local state. Other touch
        // actions return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // アイコンをドラッグさせる
            v.startDragAndDrop(ClipData.newPlainText("drag", "Drag"), new View.DragShadowBuilder(v),
                    v, 0);

            // このイベントは処理済みになった

            // ドラッグ中はアイコンを非表示にする
            v.setVisibility(View.INVISIBLE);

            return true;
        }

        return false;
    }

    /**
     * ボタンの表示を更新する
     */
    private void updateButtons() {

        if (isFinishing()) {
            // 終了するアクティビティではボタンを更新しない
            return;
        }

        int id;
        View.OnClickListener listener = null;

        // While hovering, only the text and background change and the current click listener is
        // kept. The listener is replaced only in the other branch: state 1 gets
        // snoozeClickListener, and any other state gets null.
        if (isDragHovering) {
            // 当たった状態のボタン表示
            id = R.string.stop_alarm_stop_button_hit;
            dropArea.setBackgroundResource(R.drawable.drop_area_hit_bg);
        } else {

            dropArea.setBackgroundResource(R.drawable.drop_area_normal_bg);

            if (alarm.state == 1) {
                // 鳴動中の場合は、スヌーズのリスナーを設定する
                id = R.string.stop_alarm_snooze_button;
                listener = snoozeClickListener;
            } else {
                // 通常のボタン表示
                id = R.string.stop_alarm_stop_button;
            }

            dropArea.setOnClickListener(listener);
        }

        dropArea.setText(getButtonText(id));
    }

    /**
     * 停止完了ダイアログを表示する
     */
    private void showStoppedDialog() {
        try {
            // Dialog id 1 is what onDialogResult checks to finish the screen, and the tag lets
            // dismissStoppedDialog find it when a new Intent arrives. Any exception here, such as
            // from a null alarm, is only logged.
            new MessageDialogBuilder(this, 1).
                    setMessage(buildStopMessage(alarm)).
                    setTag("tagDialogStopped").
                    show();
        } catch (Exception e) {
            AppLog.debug("AlarmStopScr", "Failed to show dlgStopped", e);
        }
    }

    /**
     * 停止完了ダイアログを閉じる
     */
    private void dismissStoppedDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("tagDialogStopped");
        if (fragment != null) {

            try {
                // A plain commit throws IllegalStateException after the state has been saved. Such
                // an error is only logged, and the dialog stays.
                fm.beginTransaction().remove(fragment).commit();
            } catch (Exception e) {
                AppLog.debug("AlarmStopScr", "Failed to dismiss dlgStopped", e);
            }
        }
    }

    /**
     * この画面を終了させるため、少し遅延して finish() を実行する
     */
    private void finishDelayed() {
        try {
            // finish runs 1 ms later from a posted Runnable rather than directly inside onCreate,
            // onNewIntent or restoreState. A failure to post or to finish is only logged.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        finish();
                    } catch (Exception e) {
                        AppLog.debug("AlarmStopScr", "Failed to finish AlarmStopScreenBase", e);
                    }
                }
            }, 1);

        } catch (Exception e) {
            AppLog.debug("AlarmStopScr", "Failed to post Runnable to finish AlarmStopScreenBase",
                    e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // Runs on each resume, which follows onCreate and onNewIntent, so the notification is
        // cancelled whenever the screen comes to the front.
        super.onResume();

        // 通知を消す
        AlarmController.cancelNotification(this);
    }
}
