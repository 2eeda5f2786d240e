/*
 * Runs as a foreground service that receives intents through a worker thread and sends each one on
 * according to its action. Player alarm actions, widget taps, time signals and alarm actions are
 * passed to other services or controllers. Boot, time, configuration and widget broadcasts re-arm
 * the next widget refresh, the next time signal and the next alarm. Widget refreshes keep
 * themselves going: each "UpdateWidgets" broadcast redraws the widgets and schedules the next one
 * at a minute boundary. Subclasses supply the component classes through getConfig() and the widget
 * classes through getWidgetClassCatalog().
 */
package net.seldatro.android.voiceclock.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.DateUtils;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.BaseService;
import net.seldatro.android.device.NotificationHelper;
import net.seldatro.android.device.TaskWorker;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.VoiceClockApplication;
import net.seldatro.android.voiceclock.common.AlarmController.ComponentProvider;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.startup.StartupHelper;
import net.seldatro.android.voiceclock.widget.WidgetClassCatalog;
import net.seldatro.android.voiceclock.widget.WidgetUpdater;

/**
 * 制御を提供するサービス
 */
public abstract class CtrlService extends BaseService {

    /**
     * ログ出力用タグ
     */
    private static final String TAG = "CtrlService.Thread";

    /**
     * {@inheritDoc}<br>
     * <br>
     * Intent で渡された情報を処理する {@link ControlWorker} を生成して返します。
     */
    @Override
    protected TaskWorker createWorker() {
        // The worker is built on the application context, so the context it keeps stays valid for
        // as long as the service lives.
        return new ControlWorker(getApplicationContext());
    }

    /**
     * 指定 ID のウィジェットを更新します。
     *
     * @param context Context
     * @param widgetClassId ウィジェットクラス ID
     */
    protected void updateWidgets(Context context, int widgetClassId) {
        // Callers in this class pass either 0 or the "WidgetClass" extra of the intent; the
        // catalog decides which widget classes match that ID.
        for (Class<?> widgetClass : getWidgetClassCatalog().getWidgetClassesFor(widgetClassId)) {
            WidgetUpdater widgetUpdater = new WidgetUpdater(context, widgetClass, widgetClassId);
            widgetUpdater.update();
        }
    }

    /**
     * このアプリのウィジェットが存在するかどうかを示す値を返します。
     *
     * @param context Context
     * @return ウィジェットが存在する場合のみ true, さもなければ false
     */
    protected boolean hasWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Returns true at the first widget class that has a placed instance, so an empty catalog
        // or no placed widgets gives false.
        for (Class<?> widgetClass : getWidgetClassCatalog().getWidgetClasses()) {
            if (WidgetUpdater.hasWidgetInstances(context, manager, widgetClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * アプリの各種設定をコンポーネントに適用するための {@link ComponentProvider} を返します。
     *
     * @return アプリの各種設定をコンポーネントに適用するための {@link ComponentProvider}
     */
    protected abstract ComponentProvider getConfig();

    /**
     * このアプリのウィジェットクラスの一覧を提供する {@link WidgetClassCatalog} を返します。
     *
     * @return {@link WidgetClassCatalog}
     */
    protected abstract WidgetClassCatalog getWidgetClassCatalog();

    /**
     * {@inheritDoc}<br>
     * <br>
     * 通知を表示してフォアグランドサービスとして動作させます。
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();

        // フォアグランドで動作させる
        Intent dummyIntent = new Intent(Intent.ACTION_MAIN);
        // This launcher intent is only used as the notification's tap action; request code 8 with
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent under the same code.
        dummyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pintent = PendingIntent.getActivity(context, 8, dummyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // startForeground runs on every start command, before the base class handles the intent,
        // because the worker starts other services with startForegroundService; notification ID 99
        // is reused, so repeated calls update a single notification.
        startForeground(99, NotificationHelper.buildNotification(
                context,
                getString(R.string.notification_channel_widget_id),
                R.drawable.ic_launcher,
                System.currentTimeMillis(),
                context.getString(R.string.misc_notification_title_text),
                context.getString(R.string.misc_notification_content_text),
                pintent
        ));

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 制御用スレッド
     */
    private class ControlWorker extends TaskWorker {

        /**
         * メインスレッドでタスクを実行するためのハンドラ
         */
        private final Handler handler;

        /**
         * コンストラクタ
         *
         * @param context Context
         */
        private ControlWorker(Context context) {
            super(context);
            // Posts through this handler run on the main looper instead of the worker thread;
            // handleWidgetClick relies on this to run startup.
            handler = new Handler(context.getMainLooper());
        }

        /**
         * 次の時報とアラーム、ウィジェット更新をセットアップします。
         *
         * @param context Context
         */
        private void updateAll(Context context) {
            // Refreshes in a fixed order: the widget update alarm first, then the time signal,
            // then the next alarm.
            setupNextWidgetUpdate(context);
            TimeSignalController.setupNextTimeSignal(context, getConfig().getTimeSignalPreferenceClass());
            AlarmController.updateNextAlarm(context, getConfig());
        }

        /**
         * ウィジェットのタップを処理します。<br>
         * <br>
         * {@link StartupHelper#isStartupPending(Context)} が true の場合はメインスレッドで {@link StartupHelper} を起動し、
         * さもなければプレイヤーを起動します。
         * その後ウィジェットを更新し、次の時報とアラームを再セットアップします。
         *
         * @param context Context
         * @param intent {@link Intent}
         */
        private void handleWidgetClick(final Context context, final Intent intent) {
            // While startup is pending, a tap only starts startup and does not start the player;
            // the rescheduling below runs in both cases.
            if (StartupHelper.isStartupPending(context)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        StartupHelper.startup(context);
                    }
                });
            } else {
                startPlayerService(context, intent, "PlayerWidgetIsClicked");
            }
            // Redraws the widgets for class ID 0, then re-arms the same three schedules that
            // updateAll sets up.
            updateWidgets(context, 0);
            setupNextWidgetUpdate(context);
            TimeSignalController.setupNextTimeSignal(context, getConfig().getTimeSignalPreferenceClass());
            AlarmController.updateNextAlarm(context, getConfig());
        }

        /**
         * 指定された動作を Intent に設定してプレイヤーを起動します。
         *
         * @param context    Context
         * @param intent     アクションを指定する Intent (この Intent の内容がコピーされる)
         * @param actionId   設定する Action 内の識別子
         */
        private void startPlayerService(Context context, Intent intent, String actionId) {
            // The copy keeps the incoming extras; only the action and the explicit target class
            // are replaced.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setAction(IntentActions.actionName(context, actionId));
            serviceIntent.setClass(context.getApplicationContext(), getConfig().getPlayerServiceClass());
            context.startForegroundService(serviceIntent);
            AppLog.info(TAG, "startPlayerService: action = " + serviceIntent.getAction());
        }

        /**
         * 次回のウィジェット更新を {@link AlarmManager} に設定します。
         *
         * @param context Context
         */
        private void setupNextWidgetUpdate(Context context) {
            AppLog.info(TAG, "setupNextWidgetUpdate: start");

            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // The cancel and set calls below must build the same pending intent (same action,
                // package and request code 1) so they refer to one alarm; Intent matching ignores
                // extras.
                Intent selfIntent = new Intent(IntentActions.actionName(context, "UpdateWidgets"));
                selfIntent.setPackage(context.getPackageName());
                // processTask reads this extra back as widgetClassId when the broadcast arrives.
                selfIntent.putExtra("WidgetClass", 0);

                // ウィジェットがない場合は更新を解除して終了する
                if (!hasWidgets(context)) {
                    AppLog.info(TAG, "setupNextWidgetUpdate: No widget found");
                    alarmManager.cancel(
                            PendingIntent.getBroadcast(
                                    context,
                                    1,
                                    selfIntent,
                                    0
                            )
                    );
                    return;
                }

                // 時刻表示がない設定の場合は更新を解除して終了する
                String widgetPrefValue = AppPrefs.getWidgetLabelStyle(context);
                boolean needPollingForTime = false;
                // Only the "time" and "time24" label styles show a clock that needs refreshing
                // every minute; any other value, including null, cancels polling.
                if ("time".equals(widgetPrefValue)) {
                    needPollingForTime = true;
                } else if ("time24".equals(widgetPrefValue)) {
                    needPollingForTime = true;
                }

                if (!needPollingForTime) {
                    AppLog.info(TAG, "setupNextWidgetUpdate: No time display on widgets.");
                    alarmManager.cancel(
                            PendingIntent.getBroadcast(
                                    context,
                                    1,
                                    selfIntent,
                                    0
                            )
                    );
                    return;
                }

                // 次の分の始めに更新する
                long updateTime = System.currentTimeMillis();
                // Worked example: at 12:00:59.950 adding 100 ms gives 12:01:00.050, adding a
                // minute gives 12:02:00.050, and flooring gives 12:02:00.000. Without the margin
                // the result would be 12:01:00.000, only 50 ms away; with it the alarm is always
                // more than 100 ms ahead.
                updateTime += 100;
                updateTime += DateUtils.MINUTE_IN_MILLIS;
                updateTime = updateTime - (updateTime % DateUtils.MINUTE_IN_MILLIS);

                // RTC_WAKEUP with setExactAndAllowWhileIdle fires on time even in doze, and
                // FLAG_UPDATE_CURRENT reuses the same pending intent, so each call replaces the
                // previous alarm rather than adding one.
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, updateTime,
                        PendingIntent.getBroadcast(
                                context,
                                1,
                                selfIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        )
                );
                AppLog.info(TAG, "Service.setupNextWidgetUpdate: end successfully");
            } catch (Exception e) {
                // Any failure is only logged, which leaves no next refresh scheduled until another
                // intent calls this method again.
                AppLog.error(TAG, e);
            }
        }

        /**
         * 指定された動作を Intent に設定してアラーム用フォアグランドサービスを開始します。
         *
         * @param context    Context
         * @param intent     アクションを指定する Intent (この Intent の内容がコピーされる)
         * @param actionId   設定する Action 内の識別子
         */
        private void startAlarmPlayerService(Context context, Intent intent, String actionId) {
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setAction(IntentActions.actionName(context, actionId));
            // Alarm actions go to the foreground service class from getConfig(), not to the player
            // service class.
            serviceIntent.setClass(context.getApplicationContext(), getConfig().getForegroundServiceClass());
            context.startForegroundService(serviceIntent);
            AppLog.info(TAG, "startAlarmPlayerService: action = " + serviceIntent.getAction());
        }

        /**
         * {@inheritDoc}<br>
         * <br>
         * {@link #stopSelfResult(int)} でサービスの停止を要求します。
         */
        @Override
        protected boolean stopServiceById(int startId) {
            // stopSelfResult stops the service only when startId is the most recent start, so a
            // later start keeps the service running.
            return CtrlService.this.stopSelfResult(startId);
        }

        /**
         * Intent を処理します。
         *
         * @param request リクエスト
         */
        @Override
        protected void processTask(Task request) {
            Intent intent = request.intent;

            // A null intent does nothing, with no rescheduling.
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            String actionID = IntentActions.simpleName(action);
            // Defaults to 0 when the sender set no "WidgetClass" extra.
            int widgetClassId = intent.getIntExtra("WidgetClass", 0);

            AppLog.info(TAG, "processIntent: Action=" + action + ", actionID = " + actionID);

            // Checks run in order: player alarm actions are matched on the full action string, and
            // the later checks use the simple ID.
            if (IntentActions.isPlayerAlarmAction(action)) {
                startAlarmPlayerService(context, intent, actionID);
            } else if ("WidgetIsClicked".equals(actionID)) {
                AppLog.info(TAG, "processIntent: Widget is clicked.");
                handleWidgetClick(context, intent);
            } else if ("TimeSignal".equals(actionID)) {
                AppLog.info(TAG, "processIntent: TimeSignal");
                // A time signal plays it and schedules only the next time signal; widgets and
                // alarms are left as they are.
                startPlayerService(context, intent, "TimeSignal");
                TimeSignalController.setupNextTimeSignal(context, getConfig().getTimeSignalPreferenceClass());
            } else if (AlarmController.isAlarmAction(actionID)) {
                new AlarmController(context, getConfig()).processIntent(intent, actionID);
            } else if ( "ActivityIsActive".equals(actionID)) {
                updateAll(context);
            } else {
                // System broadcasts are compared against the full action. Boot and time or
                // timezone changes only log here and then fall through to updateAll.
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    AppLog.info(TAG, "processIntent: On system boot process");
                } else if (Intent.ACTION_TIME_CHANGED.equals(action) ||
                        Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                    AppLog.info(TAG, "processIntent: Current time is changed. Now re-setting up.");
                } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                    AppLog.info(TAG, "processIntent: Configuration is changed. Now re-setting up.");
                    // A configuration change redraws all widgets before updateAll, since their
                    // layout may depend on the new configuration.
                    updateWidgets(context, 0);
                } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                    // After a locale change only the notification channels are rebuilt, so they
                    // can follow the new language; nothing is rescheduled.
                    VoiceClockApplication.createNotificationChannels(context.getApplicationContext());
                    return;
                } else if ("WidgetIsAdded".equals(actionID)) {
                    // ウィジェットの設置
                    updateWidgets(context, widgetClassId);
                } else if (!"WidgetIsDeleted".equals(actionID)) {
                    // ウィジェットの定期更新
                    if ("UpdateWidgets".equals(actionID)) {
                        // This branch keeps the loop going: each periodic broadcast redraws the
                        // widgets and arms the next minute's broadcast.
                        updateWidgets(context, widgetClassId);
                        setupNextWidgetUpdate(context);
                    }
                    // Any other action ends here without effect, and "UpdateWidgets" ends here
                    // without touching time signals or alarms.
                    return;
                }

                // Reached for boot, time or timezone changes, configuration changes,
                // "WidgetIsAdded" and "WidgetIsDeleted". After a deletion, setupNextWidgetUpdate
                // cancels polling once no widget remains.
                updateAll(context);
            }
        }
    }
}
