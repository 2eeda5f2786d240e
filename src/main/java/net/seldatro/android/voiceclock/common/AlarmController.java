/*
 * Schedules, starts, snoozes and stops alarms whose settings and run state live in AppPrefs, using
 * AlarmManager, broadcasts, services and activities. setupNextAlarm registers one wake-up for the
 * earliest alarm time, and that wake-up carries every alarm ID due at that instant. An "Alarm"
 * action given to processIntent goes to onAlarmIntent, which queues the enabled IDs as pending and
 * lets processPendingAlarm ring them one at a time, lowest ID first. The static helpers send
 * control intents to the service class supplied by ComponentProvider, and processIntent turns
 * those actions into foreground-player commands or into state changes. Each alarm ID has an
 * integer state, which this code sets to 1 for ringing, 2 for snoozed and 0 for stopped, and the
 * pending list in AppPrefs is the queue shared by the ringing and stopping paths.
 */
package net.seldatro.android.voiceclock.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.seldatro.android.device.AlarmCompat;
import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.IntArrays;
import net.seldatro.android.voiceclock.activity.FileBrowserBase;
import net.seldatro.android.voiceclock.activity.TimeSignalPreferenceBase;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.startup.AlarmChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * アラームのセット・停止を制御するクラス
 */
public class AlarmController {
    /**
     * 参照用のコンテキスト
     */
    private final Context context;

    /**
     * コンポーネント情報の取得先
     */
    private final ComponentProvider componentProvider;

    /**
     * コンストラクタ。
     *
     * @param context           コンテキスト
     * @param componentProvider コンポーネント情報の取得先
     */
    public AlarmController(final Context context, final ComponentProvider componentProvider) {
        // Both references are kept for the life of the controller; the instance methods take every
        // activity and service class they start or schedule from componentProvider.
        this.context = context;
        this.componentProvider = componentProvider;
    }

    /**
     * アラーム音が鳴動中のアラームを停止する。
     * <p>
     * 引数targetsで指定されたアラームに対してstopAllがfalseの場合、スヌーズ中は停止しない。
     * </p>
     * <p>
     * targetsがnullの場合、鳴動中の全アラームが対象となる。
     * </p>
     * <p>
     * 鳴動中のアラーム項目は全てAppPrefs.loadAlarm()で取得可能な状態のものとする。
     * </p>
     *
     * @param context Context
     * @param targets 停止対象（null可）
     * @param stopAll 全て停止する場合はtrue
     * @return 結果 {@link AlarmResult}
     */
    @NonNull
    public static AlarmResult snoozeOrStopRingAlarms(@NonNull final Context context, @Nullable int[] targets, boolean stopAll) {
        // Works only on AppPrefs: it changes each handled target's state and enabled flag but
        // starts no service or screen and leaves the pending list alone, so the caller decides
        // what to do with the returned IDs.
        final AlarmResult result = new AlarmResult();
        final ArrayList<Integer> snoozeList = new ArrayList<>();
        final ArrayList<Integer> stopList = new ArrayList<>();
        // If AppPrefs returns an empty array here, the loop does nothing and the result holds two
        // empty arrays.
        if (targets == null) {
            // 鳴動中(状態1)の全アラーム
            targets = AppPrefs.getAlarmIdsByState(context, 1);
        }

        for (int id : targets) {
            final NextAlarmTime item = AppPrefs.loadAlarm(context, id);
            // Without stopAll, only alarms now in state 1 are handled, so a target that is already
            // snoozing or stopped is skipped and appears in neither result array; with stopAll,
            // every target is handled whatever its state, which is how a snoozing alarm gets fully
            // stopped.
            if (stopAll || item.state == 1) {
                AppLog.info("AlarmController", "snoozeOrStopRingAlarms: Alarm id = " + id + ", state(before)= " + item.state);
                final long currentTime = System.currentTimeMillis();
                boolean nextIsSnooze = item.nextIsSnooze(currentTime);
                int state;
                // Example: a ringing alarm with snooze enabled whose nextIsSnooze(now) is true
                // gets state 2 when stopAll is false, but state 0 when stopAll is true, even
                // though snooze is enabled.
                if (item.snoozeEnabled && nextIsSnooze && !stopAll) {
                    // スヌーズのセットをするだけ
                    state = 2;
                } else {
                    // 停止するだけ
                    state = 0;
                }
                // スヌーズを考慮したアラーム状態変更
                AppPrefs.setAlarmState(context, id, state);

                AppLog.info("AlarmController", "snoozeOrStopRingAlarms: Alarm id = " + id + ", state(after)= " + state);

                // 1回だけアラームのON-to-OFF
                if (state == 0) {
                    // Only repeatType 0 is switched off when it stops; a repeating alarm keeps its
                    // enabled flag.
                    if (item.repeatType == 0) {
                        AppPrefs.setAlarmEnabled(context, id, false);
                    }
                }

                // Every handled ID lands in exactly one list, so snoozedIds and stoppedIds never
                // overlap.
                if (state == 2) {
                    snoozeList.add(id);
                } else {
                    stopList.add(id);
                }
            }
        }

        result.snoozedIds = IntArrays.toIntArray(snoozeList);
        result.stoppedIds = IntArrays.toIntArray(stopList);

        return result;
    }

    /**
     * アラーム音が鳴動中のアラームを停止する。
     * <p>
     * 引数targetsで指定されたアラームに対してstopAllがfalseの場合、スヌーズ中は停止しない。
     * </p>
     * <p>
     * targetsがnullの場合、鳴動中の全アラームが対象となる。
     * </p>
     * <p>
     * 本メソッドはアラーム停止のPendingリストからの削除及び{@link #snoozeOrStopRingAlarms(Context, int[], boolean)}の
     * 呼び出しを行う。
     * </p>
     *
     * @param targets 停止対象（null可）
     * @param stopAll 全て停止する場合はtrue
     * @return 結果（{@link #snoozeOrStopRingAlarms(Context, int[], boolean)}の戻り値）{@link AlarmResult}
     */
    private AlarmResult snoozeOrStopAlarms(@Nullable final int[] targets, boolean stopAll) {
        // Runs the state changes first and then drops every handled ID from the pending queue, so
        // processPendingAlarm will not start them again; targets that were skipped stay pending.
        final AlarmResult result = snoozeOrStopRingAlarms(this.context, targets, stopAll);

        // アラームのPending処理から外す
        AppPrefs.removePendingAlarms(this.context, result.snoozedIds);
        AppPrefs.removePendingAlarms(this.context, result.stoppedIds);

        return result;
    }

    /**
     * 次のアラーム時刻のセットを行う。
     */
    private void setupNextAlarm() {
        // Rebuilds the single system registration from the current AppPrefs contents on every
        // call, so it is called after any change to alarm settings or state.
        AppLog.info("AlarmController", "setupNextAlarm: start");

        // Any exception here is logged and not rethrown, so callers such as showAlarmResult go on
        // to start their screens.
        try {
            // AlarmManagerを取得
            final AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(
                    Context.ALARM_SERVICE);

            // アラーム設定を取得
            final NextAlarmTime[] items = AppPrefs.loadAlarms(this.context, true);

            // アラーム発行のインテントを生成
            final Intent alarmIntent = new Intent(IntentActions.actionName(this.context, "Alarm"));
            // Limiting the broadcast to this package keeps it from reaching other apps' receivers
            // for the same action.
            alarmIntent.setPackage(this.context.getPackageName());

            // With no alarm items, the earlier registration is cancelled; the PendingIntent is
            // looked up with the same request code 4 and the same action and package, which is
            // what AlarmManager matches on, and extras play no part in that match.
            if (items.length == 0) {
                AppLog.info("AlarmController", "setupNextAlarm: disabled");

                // 未設定の場合、登録削除する
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 4,
                        alarmIntent, 0);
                alarmManager.cancel(pendingIntent);
            } else {
                final long now = System.currentTimeMillis();

                // 次回起動までの時間をリスト化
                final ArrayList<AlarmSortItem> sortItems = new ArrayList<>(items.length);
                for (NextAlarmTime item : items) {
                    // A single now is used for every item, so each remainingMillis is measured
                    // from the same instant and the waits can be compared directly.
                    long startTime = item.getNextTime(now);
                    final AlarmSortItem sortItem = new AlarmSortItem();
                    sortItem.remainingMillis = startTime - now;
                    sortItem.alarmId = item.index;
                    sortItem.startTime = startTime;
                    sortItems.add(sortItem);
                }
                // 次回起動までの時間でソート実行
                Collections.sort(sortItems, new Comparator<AlarmSortItem>() {
                    // Example: waits of 5000 ms for IDs 7 and 2 and 9000 ms for ID 1 sort as 2, 7,
                    // 1; the tie-break by ID keeps that order the same on every call.
                    @Override
                    public int compare(AlarmSortItem x, AlarmSortItem y) {
                        // 1位:待ち時間の短い順
                        if (x.remainingMillis > y.remainingMillis) {
                            return 1;
                        } else if (x.remainingMillis < y.remainingMillis) {
                            return -1;
                        }
                        // 2位:ID番号の若い順（固定応答）
                        return x.alarmId - y.alarmId;
                    }
                });

                // 先頭項目＝アラーム時間が最も近い
                AlarmSortItem nextItem = sortItems.get(0);

                // 同じ時間にセットされているアラームをリスト化
                final ArrayList<Integer> idList = new ArrayList<>(sortItems.size());
                // Because every wait is measured from the same now, equal startTime means equal
                // wait; in the example IDs 2 and 7 fire in one broadcast as ids [2, 7], while ID 1
                // waits for a later scheduling.
                for (AlarmSortItem sortItem : sortItems) {
                    if (nextItem.startTime == sortItem.startTime) {
                        idList.add(sortItem.alarmId);
                        AppLog.info("AlarmController", "setupNextAlarm: nextItem: id=" + sortItem.alarmId);
                    }
                }
                final int[] ids = new int[idList.size()];
                for (int index = 0; index < ids.length; index++) {
                    ids[index] = idList.get(index);
                }

                // Logs the wait as hours:minutes:seconds.millis without zero padding; for example,
                // 3723004 ms prints as 1:2:3.4.
                AppLog.warn("AlarmController", "setupNextAlarm: nextItem: ids = " + idList
                        + ", remains="
                        + (nextItem.remainingMillis / (60 * 60 * 1000L))
                        + ":"
                        + ((nextItem.remainingMillis % (60 * 60 * 1000L)) / (60 * 1000L))
                        + ":" + ((nextItem.remainingMillis % (60 * 1000L)) / 1000L) + "." + (nextItem.remainingMillis % 1000L)
                );

                // 前回の未通知が残っている可能性があるのでキャンセル
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 4, alarmIntent, 0);
                // Cancelling first clears any registration from an earlier call that has not fired
                // yet, since the same request code and intent identify it.
                alarmManager.cancel(pendingIntent);

                // 指定時刻に起動する予約を登録
                alarmIntent.putExtra("AlarmId", ids);
                // FLAG_UPDATE_CURRENT makes the PendingIntent carry the new AlarmId array instead
                // of the extras of an earlier PendingIntent with the same identity, so the
                // receiver gets every ID due at startTime.
                final PendingIntent intentOfAlarm = PendingIntent.getBroadcast(this.context, 4, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // showIntent関連
                final Intent showIntent = new Intent(this.context,
                        this.componentProvider.getAlarmActivityClass());
                // Only the first ID goes into the show intent, which is the lowest of the tied IDs
                // given the sort order; it uses its own request code 6 and is passed to
                // AlarmCompat.setAlarmClock as the show intent.
                showIntent.putExtra("AlarmId", ids[0]);
                final PendingIntent intentOfShow = PendingIntent.getActivity(this.context, 6, showIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC_WAKEUP takes startTime as wall-clock epoch milliseconds and wakes the device
                // when that time is reached.
                AlarmCompat.setAlarmClock(alarmManager,
                        AlarmManager.RTC_WAKEUP,
                        nextItem.startTime,
                        intentOfAlarm,
                        intentOfShow);
            } // else alarm is enabled
            AppLog.info("AlarmController", "setupNextAlarm: complete");
        } catch (Exception ex) {
            AppLog.error("AlarmController", ex);
        }
    }

    /**
     * 現在表示されているアラーム鳴動中の通知を消す。
     *
     * @param context Context
     */
    public static void cancelNotification(@NonNull final Context context) {
        try {
            // Only notification ID 1 is cancelled; any failure is logged as a warning and not
            // thrown.
            final NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            // アラームが発火したとき一応、通知を放つのでそれをキャンセル
            notificationManager.cancel(1);
        } catch (Exception ex) {
            AppLog.warn("AlarmController", ex);
        }
    }

    /**
     * 次のアラーム時刻のセットを行う。
     *
     * @param context           Context
     * @param componentProvider コンポーネント情報の取得先
     */
    public static void updateNextAlarm(@NonNull final Context context,
                                       @NonNull final ComponentProvider componentProvider) {
        // Builds a short-lived controller just for this call; nothing carries over between calls
        // except what AppPrefs and AlarmManager hold.
        new AlarmController(context, componentProvider).setupNextAlarm();
    }

    /**
     * アラーム鳴動中の停止動作を起動する。
     *
     * @param context           Context
     * @param componentProvider コンポーネント情報の取得先
     * @param targetId          対象のアラームID
     */
    public static void stopAlarm(@NonNull final Context context,
                                 @NonNull final ComponentProvider componentProvider,
                                 int targetId) {
        // Only sends a StopAlarm request to the control service, and processIntent passes that
        // action on to the foreground player as PlayerStopAlarm with the same extras.
        final Intent ctrlIntent = new Intent(IntentActions.actionName(context, "StopAlarm"));
        // A negative targetId such as -1 leaves out the AlarmId extra, so the intent carries no
        // target list at all.
        if (targetId > -1) {
            ctrlIntent.putExtra("AlarmId", new int[]{targetId});
        }
        ctrlIntent.setClass(context, componentProvider.getServiceClass());
        context.startService(ctrlIntent);
    }

    /**
     * ALARM_STOPPEDを処理する。
     */
    private void handleAlarmStopped(@NonNull final Intent intent) {
        // アラーム停止を実行する
        final int[] targets = intent.getIntArrayExtra("AlarmId");
        // The StopSnooze extra serves as the stopAll flag, so a request with it set stops snoozing
        // targets too; a missing AlarmId extra arrives as null and so means every ringing alarm.
        boolean stopAll = intent.getBooleanExtra("StopSnooze", false);
        final AlarmResult alarmResult =  snoozeOrStopAlarms(targets, stopAll);

        // Runs after the stop so that the ringing check sees the new states; if another alarm is
        // pending, it starts here and its ringing screen is shown in place of the result screen.
        final RingState alarmRing = processPendingAlarm(intent);

        /*
         * アラームがRingしていない => いま停止したので次のアラームに備える
         */
        if (alarmRing == RingState.STOPPED) {
            // Only when nothing rings and nothing is pending is the next alarm rescheduled and the
            // outcome shown; for START_NEXT and ALREADY_RING neither happens in this method.
            showAlarmResult(alarmResult);
        }
    }

    /**
     * Alarmアクション発生時のアラーム音再生及び通知開始などの処理を行う。
     *
     * @param intent     Intent
     * @param alarmTarget ID配列
     */
    private void onAlarmIntent(@NonNull final Intent intent, final int[] alarmTarget) {
        AppLog.info("AlarmController", "onAlarmIntent: start.");

        // A missing AlarmId extra is only logged, and nothing rings.
        if (alarmTarget == null) {
            AppLog.error("AlarmController", "onAlarmIntent: alarmIds == null");
            return;
        }

        // アラーム鳴動対象のうち有効なものだけを抽出
        final ArrayList<Integer> validTargetList = new ArrayList<>(alarmTarget.length);
        // An ID that is no longer enabled is dropped here; for example, targets [2, 7] with 7
        // disabled leave [2].
        for (int id : alarmTarget) {
            if (AppPrefs.isAlarmEnabled(this.context, id)) {
                AppLog.info("AlarmController", "onAlarmIntent: enabled: " + id);
                validTargetList.add(id);
            }
        }
        final int[] validTargets = IntArrays.toIntArray(validTargetList);

        // If no target is still enabled, the broadcast is ignored, and this method does no
        // rescheduling.
        if (validTargets.length <= 0) {
            AppLog.error("AlarmController", "onAlarmIntent: 0 alarm is enabled.");
            return;
        }

        // 取得しておいたitemの時刻とシステムの時刻が等しいことを確認
        final NextAlarmTime nextAlarmItem = AppPrefs.loadAlarm(this.context, validTargets[0]);

        // Only the first valid ID's time is checked, since the IDs in one broadcast were grouped
        // by a shared start time; a broadcast handled in a different minute from the alarm's time
        // is discarded.
        if (!isSameMinute(nextAlarmItem)) {
            AppLog.error("AlarmController", "onAlarmIntent: Alarm time and Current time is mismatch.");
            return;
        }

        // IDs are queued rather than rung directly, so if one alarm is already ringing they wait
        // in the pending list and start one at a time as earlier ones stop; the returned RingState
        // is not needed here.
        AppPrefs.addPendingAlarms(this.context, validTargets);
        processPendingAlarm(intent);
    }

    /**
     * アラーム鳴動中の画面を起動する。
     *
     * @param alarmActionId アクションID
     * @param alarmTargets  ID配列
     */
    private void startAlarmStopScreen(final String alarmActionId, final int[] alarmTargets) {
        AppLog.info("AlarmController", "startAlarmStopScreen: start. actionId=" + alarmActionId);

        final Intent displayIntent = new Intent(this.context,
                this.componentProvider.getAlarmStopActivityClass());
        displayIntent.setAction(IntentActions.actionName(this.context, alarmActionId));
        displayIntent.putExtra("AlarmId", alarmTargets);
        // Starting an activity from a context that is not an activity needs NEW_TASK; SINGLE_TOP
        // lets a stop screen already on top receive the new intent instead of opening a second
        // copy.
        displayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.context.startActivity(displayIntent);
    }

    /**
     * アラーム停止結果をユーザに示す
     *
     * @param result AlarmResult
     */
    private void showAlarmResult(@NonNull final AlarmResult result) {
        // 次のアラームをセット
        setupNextAlarm();

        // Rescheduling runs first so the registration reflects the states just changed; snoozed
        // IDs take priority, so a mixed result shows only the snooze screen, and a result with no
        // IDs shows nothing.
        if (result.snoozedIds.length > 0) {
            startAlarmStopScreen("AlarmIsInSnooze", result.snoozedIds);
        } else if (result.stoppedIds.length > 0) {
            startAlarmStopScreen("AlarmIsStopped", result.stoppedIds);
        }
    }

    /**
     * 渡されたActionがAlarm系のアクションか判定する。
     *
     * @return Alarm系アクションならtrue
     */
    static boolean isAlarmAction(@NonNull final String action) {
        // Compares bare action names, exactly the five that processIntent dispatches, and the
        // comparison is case-sensitive.
        return "Alarm".equals(action)
                || "StopAlarm".equals(action)
                || "AlarmStopped".equals(action)
                || "StopSnooze".equals(action)
                || "AlarmIsDisabled".equals(action);
    }

    /**
     * 基準時間及び指定アラームの開始時刻が同一であるか調べる。
     *
     * @param nextAlarm NextAlarmItem
     * @return 同じならtrue
     */
    private static boolean isSameMinute(@NonNull final NextAlarmTime nextAlarm) {
        // Example: at 07:00:42 the calendar becomes 07:00:00.000, so currentHour is 7 and
        // currentMinute is 0.
        Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);

        // The reference is one millisecond before the start of the current minute, so an alarm set
        // for exactly this minute is not treated as already past; an alarm due at 07:00 then
        // yields 07:00 and matches.
        cal.setTimeInMillis(
                nextAlarm.getNextTime(cal.getTimeInMillis() - 1L)
        );

        // Only hour and minute are compared, not the date, and both readings use the default time
        // zone.
        return currentHour == cal.get(Calendar.HOUR_OF_DAY)
                && currentMinute == cal.get(Calendar.MINUTE);
    }

    /**
     * AlarmStartedを処理する。
     *
     * @param intent   Intent
     * @return {@link RingState}
     */
    private RingState processPendingAlarm(@NonNull final Intent intent) {
        // Starts at most one alarm per call and returns which of the three outcomes happened, so
        // callers can tell whether the pending queue has drained.
        AppLog.info("AlarmController", "processPendingAlarm: start");

        /*
         * [重要]アラームが既に鳴動中か否かはAlarm Idが提供された時ではなく、AppPrefs読込により判断する。
         */
        final int[] ringIds = AppPrefs.getAlarmIdsByState(this.context, 1);
        // While any alarm is ringing, nothing new starts: the stop screen is shown again for all
        // ringing IDs, and the pending queue is left untouched.
        if (ringIds.length > 0) {
            // 既にAlarmがStart済みであった場合
            AppLog.info("AlarmController", "processPendingAlarm: Ring detected.");
            startAlarmStopScreen("Alarm", ringIds);
            return RingState.ALREADY_RING;
        }

        final int[] pendingIds = AppPrefs.getPendingAlarms(this.context);

        if (pendingIds.length == 0) {
            // Pending状態のアラームが存在しない場合
            AppLog.info("AlarmController", "processPendingAlarm: Pending 0 alarm");
            return RingState.STOPPED;
        } else {
            // Sorting puts the lowest ID first; for example, pending [5, 2, 9] rings 2 now and
            // leaves [5, 9] for later calls.
            Arrays.sort(pendingIds);
            AppLog.info("AlarmController", "processPendingAlarm: target = " + pendingIds[0]);
        }

        // アラームId番号の若い順に鳴動を起動させる
        final int nextAlarmId = pendingIds[0];

        // アラーム音を鳴らす前にアラーム状態を変更
        AppPrefs.setAlarmState(this.context, nextAlarmId, 1);

        // State 1 is written before the player and the screen start, so a call arriving in the
        // meantime finds this alarm ringing and returns ALREADY_RING.
        final int[] controlTarget = new int[]{nextAlarmId};

        // When AlarmChecker.canPlayAlarm is false, no sound starts, yet the alarm is still marked
        // as ringing and its screen still opens.
        if (AlarmChecker.canPlayAlarm(this.context)) {
            // The player gets a copy of the triggering intent with AlarmId narrowed to the one ID
            // that is now ringing.
            final Intent playerIntent = new Intent(intent);
            playerIntent.putExtra("AlarmId", controlTarget);
            startAlarmPlayerService(playerIntent, "PlayerAlarm");
        }

        // Alarm画面を呼び出す
        AppLog.info("AlarmController", "processPendingAlarm: starting AlarmStopScreen");
        startAlarmStopScreen("Alarm", controlTarget);

        // アラーム起動したのでPendingデータから削除
        AppPrefs.removePendingAlarms(this.context, new int[]{nextAlarmId});

        return RingState.START_NEXT;
    }

    /**
     * スヌーズの停止を指示する。
     *
     * @param context           コンテキスト
     * @param componentProvider コンポーネント情報の取得先
     * @param alarmId           アラームID
     */
    public static void stopSnooze(Context context,
                                  ComponentProvider componentProvider,
                                  int alarmId) {
        // Only sends the request; processIntent turns a StopSnooze action into a PlayerStopSnooze
        // command for the foreground player.
        AppLog.debug("AlarmController", "stopSnooze: alarmId = " + alarmId);
        final Intent intent = new Intent(
                IntentActions.actionName(context, "StopSnooze"));
        intent.putExtra("AlarmId", new int[]{alarmId});
        intent.setClass(context, componentProvider.getServiceClass());
        context.startService(intent);
        AppLog.debug("AlarmController", "stopSnooze: end");
    }

    /**
     * ForegroundServiceを起動させる。
     *
     * @param sourceIntent Intent
     * @param action       アクションID
     */
    private void startAlarmPlayerService(@NonNull final Intent sourceIntent, final String action) {
        // Copying the source intent keeps all its extras, including AlarmId; only the action and
        // the target class are replaced.
        final Intent foregroundIntent = new Intent(sourceIntent);
        foregroundIntent.setAction(IntentActions.actionName(this.context, action));
        foregroundIntent.setClass(this.context.getApplicationContext(), this.componentProvider.getForegroundServiceClass());
        // startForegroundService requires the started service to call startForeground soon after
        // starting, or the system stops it.
        this.context.startForegroundService(foregroundIntent);

        AppLog.info("AlarmController", "startForegroundService: action=" + foregroundIntent.getAction());
    }

    /**
     * アラームを無効にする。
     *
     * @param context           コンテキスト
     * @param componentProvider コンポーネント情報の取得先
     * @param id                アラームID
     */
    public static void disableAlarm(@NonNull final Context context,
                                    @NonNull final ComponentProvider componentProvider,
                                    int id) {
        // Only sends the request to the control service, which processIntent then handles in
        // handleAlarmDisabled.
        final Intent intent = new Intent(IntentActions.actionName(context, "AlarmIsDisabled"));
        intent.putExtra("AlarmId", new int[]{id});
        intent.setClass(context, componentProvider.getServiceClass());
        context.startService(intent);
    }

    /**
     * アラーム無効指示を処理する。
     *
     * @param intent Intent
     */
    private void handleAlarmDisabled(final Intent intent) {
        // Each target is forced to state 0 and saved as disabled, whatever its earlier state, and
        // then dropped from the pending queue so it cannot ring later.
        final int[] target = intent.getIntArrayExtra("AlarmId");
        for (int id : target) {
            AppPrefs.setAlarmState(this.context, id, 0);
            final NextAlarmTime item = AppPrefs.loadAlarm(this.context, id);
            item.alarmEnabled = false;
            AppPrefs.saveAlarmItem(this.context, item);
        }
        AppPrefs.removePendingAlarms(this.context, target);

        // 次のアラームをセット
        setupNextAlarm();
        // The player is told to stop after rescheduling, and the copied intent passes the same
        // AlarmId list on.
        startAlarmPlayerService(intent, "PlayerStopAlarm");
    }

    /**
     * アラームアクションを実行する。
     *
     * @param intent Intent
     * @param action アラームアクション
     */
    void processIntent(@NonNull final Intent intent, @NonNull final String action) {
        // The log shows only the first ID, and prints "null" for both a missing array and an empty
        // one.
        final int[] alarmTargets = intent.getIntArrayExtra("AlarmId");

        AppLog.debug("AlarmController", "processIntent: actionId=" + action + ", alarmIds="
                + (alarmTargets != null && alarmTargets.length > 0 ? alarmTargets[0] : "null"));

        if ("Alarm".equals(action)) {
            AppLog.info("AlarmController", "processIntent: On Alarm");
            onAlarmIntent(intent, alarmTargets);
        } else if ("StopAlarm".equals(action)) {
            AppLog.info("AlarmController", "processIntent: On Stop Alarm");
            // StopAlarm and StopSnooze change no state here; they only become commands for the
            // foreground player, carrying the same extras.
            startAlarmPlayerService(intent, "PlayerStopAlarm");
        } else if ("StopSnooze".equals(action)) {
            AppLog.info("AlarmController", "processIntent: On Stop Snooze");
            startAlarmPlayerService(intent, "PlayerStopSnooze");
        } else if ("AlarmStopped".equals(action)) {
            handleAlarmStopped(intent);
        } else if ("AlarmIsDisabled".equals(action)) {
            handleAlarmDisabled(intent);
        } else {
            // Any other action is logged and otherwise ignored.
            AppLog.error("AlarmController", "Unsupported Intent! : " + action);
        }
    }

    /**
     * アラーム停止を試みた場合の結果
     */
    public static class AlarmResult {
        /**
         * スヌーズ中のアラームID
         */
        private int[] snoozedIds;

        /**
         * 停止済のアラームID
         */
        private int[] stoppedIds;

        /**
         * コンストラクタ
         */
        private AlarmResult() {
        }
    }

    /**
     * ソート用の簡易項目
     */
    class AlarmSortItem {
        /**
         * 開始までのミリ秒
         */
        private long remainingMillis;

        /**
         * アラームID
         */
        private int alarmId;

        /**
         * 開始時刻
         */
        private long startTime;
    }

    /**
     * Pendingアラーム処理の結果
     */
    private enum RingState {
        /**
         * 既に鳴動中
         */
        ALREADY_RING,

        /**
         * 停止状態
         */
        STOPPED,

        /**
         * 次のアラームを起動したばかり
         */
        START_NEXT
    }

    /**
     * コンポーネント情報の取得先
     */
    public abstract static class ComponentProvider {
        /**
         * コントロールサービス（ForegroundServiceを除く）のクラスを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends CtrlService> getServiceClass();

        /**
         * 再生制御サービスのクラスを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends PlayerService> getPlayerServiceClass();

        /**
         * フォアグラウンド再生制御サービスのクラスを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends AlarmPlayerService> getForegroundServiceClass();

        /**
         * アラーム停止画面のアクティビティを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends Activity> getAlarmStopActivityClass();

        /**
         * スヌーズ画面のアクティビティを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends Activity> getSnoozeActivityClass();

        /**
         * アラーム鳴動画面のアクティビティを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends Activity> getAlarmActivityClass();

        /**
         * アラームで再生するファイルを選択する画面のクラスを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends FileBrowserBase> getFileBrowserClass();

        /**
         * 時報設定画面のクラスを取得する。
         *
         * @return クラス
         */
        public abstract Class<? extends TimeSignalPreferenceBase> getTimeSignalPreferenceClass();
    }
}
