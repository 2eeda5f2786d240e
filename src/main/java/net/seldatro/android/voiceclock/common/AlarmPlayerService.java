/*
 * Plays alarm sounds as a foreground service. Each start command posts a notification whose tap
 * opens the stop-alarm activity, then passes the intent on to a task worker. The worker turns play
 * intents into threads that either speak the time or play a media file; each thread waits until
 * its sound ends, a duration passes or a stop is requested, then releases its player and calls
 * back. The callbacks and stop tasks send an AlarmStopped intent and clear the active flag. While
 * idle, the worker polls, silences playback during a non-idle call state, and asks the service to
 * stop once no alarm is active.
 */
package net.seldatro.android.voiceclock.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.IOException;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.BaseService;
import net.seldatro.android.device.NotificationHelper;
import net.seldatro.android.device.TaskWorker;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;

/**
 * アラーム機能サブサービスであるアラーム再生サービスを実装する抽象クラス
 */
public abstract class AlarmPlayerService extends BaseService {

    /**
     * Supplies the activity the notification opens and the service that receives AlarmStopped; it
     * is read again each time a notification is built or a stop is reported.
     */
    protected abstract AlarmController.ComponentProvider getAlarmComponents();

    @Override
    protected TaskWorker createWorker() {
        // The handler is only checked for null by the worker's constructor and is not stored.
        return new AlarmTaskProcessor(getApplicationContext(), new Handler());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info("AlarmPlayerService", "onStartCommand: action = " + intent.getAction());
        // Foreground starts on every start command, whether it plays or stops, before the intent
        // reaches the base class.
        startAlarmForeground(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    private void startAlarmForeground(Intent intent) {
        final Context context = getApplicationContext();

        // Copying the incoming intent keeps its extras, such as AlarmId, for the stop activity;
        // only the action, class and flags are replaced.
        final Intent stopAlarmActivityIntent = new Intent(intent);
        stopAlarmActivityIntent.setAction(IntentActions.actionName(context, "Alarm"));
        stopAlarmActivityIntent.setClass(context, getAlarmComponents().getAlarmStopActivityClass());
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses the
        // activity if it is already on top.
        stopAlarmActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so a
        // tap delivers the extras of the latest start command.
        final PendingIntent stopAlarmActivityPendingIntent = PendingIntent.getActivity(context,
                5, stopAlarmActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AppLog.info("AlarmPlayerService", "startAlarmForegroundService: startForeground");
        // The same notification id is used on each call, so repeated start commands update one
        // notification rather than adding more.
        startForeground(2, NotificationHelper.buildNotification(context,
                getString(R.string.notification_channel_alarm_id),
                R.drawable.ic_launcher,
                System.currentTimeMillis(),
                getString(R.string.stop_alarm_notification_title_text),
                getString(R.string.stop_alarm_notification_content_text),
                stopAlarmActivityPendingIntent));
    }

    /**
     * Called once on the player thread after its playback work is over, whatever the reason it
     * ended.
     */
    private interface OnEndListener {
        void onEnd();
    }

    /**
     * Speaks a time through VoiceClockPlayer on its own thread. All setters must be called before
     * start(), because run reads their fields. The thread then waits on its own monitor, which the
     * player callbacks and requestStop notify.
     */
    private static class ClockPlayerThread extends Thread implements VoiceClockPlayer.TonePlayerListener {

        private final Context context;

        private final VoiceClockPlayer voicePlayer;

        private final int hour;

        private final int minute;

        /**
         * 1 selects the alarm pre-sound; any other value leaves the choice to the notice-sound
         * preference.
         */
        private int preAlarm = 0;

        private OnEndListener onEndListener;

        private boolean looping = false;

        private long durationMillis = 0;

        /**
         * Set by requestStop, onError or a failure in the wait loop; volatile because run reads it
         * outside the lock after waking.
         */
        private volatile boolean stopRequested = false;

        /**
         * Set when the voice player reports its end; it only ends the wait loop when there is no
         * duration limit.
         */
        private volatile boolean ended = false;

        private ClockPlayerThread(Context context, int hour, int minute) {
            this.context = context;
            // Created on the caller's thread; run always releases it before the end callback.
            this.voicePlayer = new VoiceClockPlayer(context, 2);
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Synchronized so notifyAll can wake the wait in run. If called before run reaches its
         * wait, run skips the wait altogether.
         */
        private synchronized void requestStop() {
            stopRequested = true;
            notifyAll();
        }

        private void setPreAlarm(int preAlarm) {
            this.preAlarm = preAlarm;
        }

        private void setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
        }

        private void setOnEndListener(OnEndListener onEndListener) {
            this.onEndListener = onEndListener;
        }

        private void setLooping(boolean looping) {
            this.looping = looping;
        }

        /**
         * Must be called before start(), since run starts playback at once.
         */
        private void setUsage(int usage) {
            voicePlayer.setUsage(usage);
        }

        @Override
        public void onContinue(VoiceClockPlayer player) {
            // 何もしない
        }

        /**
         * Sets ended before notifying, so the woken thread sees the flag when it checks after wait
         * returns.
         */
        @Override
        public void onEnd(VoiceClockPlayer player) {
            try {
                AppLog.debug("PS.ClockPlayerThread", "onEnd: start");
                ended = true;
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception ex) {
                AppLog.error("PS.ClockPlayerThread", "onEnd: ERROR", ex);
            }
        }

        /**
         * An error is handled as a stop request: run leaves its loop, skips the grace wait and
         * releases the player at once.
         */
        @Override
        public void onError(VoiceClockPlayer player) {
            try {
                AppLog.debug("PS.ClockPlayerThread", "onError: start");
                synchronized (this) {
                    stopRequested = true;
                    notifyAll();
                }
            } catch (Exception ex) {
                AppLog.error("PS.ClockPlayerThread", "onError: ERROR", ex);
            }
            AppLog.debug("PS.ClockPlayerThread", "onError: end");
        }

        @Override
        public void run() {
            AppLog.debug("PS.ClockPlayerThread", "start");
            // preAlarm 1 always uses the alarm pre-sound. Otherwise a notice sound is set only when
            // the preference enables it.
            if (preAlarm == 1) {
                voicePlayer.setPrefixSoundId(R.raw.alarm_pre);
            }
            else {
                if (AppPrefs.isNoticeSound(context)) {
                    voicePlayer.setPrefixSoundId(AppPrefs.getNoticeSoundResId(context));
                }
            }
            // With repeat on, the player keeps speaking until setRepeat(false) is called after the
            // loop.
            voicePlayer.setRepeat(looping);
            voicePlayer.setListener(this);
            try {
                // The duration counts from here, before playback starts, so a prefix sound is part
                // of the time.
                final long startTime = System.currentTimeMillis();
                AppLog.debug("PS.ClockPlayerThread", "startTime: " + startTime);

                // The given time is played only when both hour and minute are non-negative. -1 for
                // either plays the current time.
                if (hour > -1 && minute > -1) {
                    voicePlayer.playTime(hour, minute);
                } else {
                    voicePlayer.playCurrentTime();
                }

                boolean loopFailed = false;
                loop:
                while (true) {
                    try {
                        // The 20 ms margin ends the loop once less than 20 ms remain; for example,
                        // with durationMillis 30000 and 29985 ms elapsed, 29985 + 20 >= 30000
                        // breaks out. This also keeps a near-zero argument away from the timed
                        // wait, where wait(0) would mean no limit.
                        if (durationMillis != 0 && System.currentTimeMillis() - startTime + 20 >= durationMillis) {
                            break loop;
                        }
                        synchronized (this) {
                            // With no duration limit, the thread sleeps until onEnd, onError or
                            // requestStop notifies it. Any other wake-up without ended or
                            // stopRequested set goes round the loop and waits again. One that came
                            // before is not waited for.
                            if (durationMillis == 0) {
                                if (!ended && !stopRequested) {
                                    wait();
                                }
                                if (ended) {
                                    break loop;
                                }
                            } else {
                                if (!stopRequested) {
                                    // In this branch onEnd only wakes the thread; ended is
                                    // ignored, so a repeating voice keeps going until the time is
                                    // up or a stop arrives.
                                    wait(durationMillis - (System.currentTimeMillis() - startTime));
                                }
                                // Checked again after waking, because a notify can end the wait
                                // early.
                                if (System.currentTimeMillis() - startTime + 20 >= durationMillis) {
                                    break loop;
                                }
                            }
                        }
                        // Read after the lock is left; a timeout with no stop request goes round
                        // the loop again.
                        if (stopRequested) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        // An interrupt ends the loop without marking it failed, so repeat is still
                        // turned off and the grace wait still runs.
                        AppLog.debug("PS.ClockPlayerThread", ex);
                        break loop;
                    } catch (Throwable ex) {
                        // Setting stopRequested here makes the code below skip the grace wait and
                        // release the player straight away.
                        AppLog.info("PS.ClockPlayerThread", ex);
                        stopRequested = true;
                        loopFailed = true;
                        break loop;
                    }
                }
                // 待機中の例外時はループ解除を行わない
                if (!loopFailed) {
                    try {
                        // Turning repeat off lets the current utterance finish during the grace
                        // wait instead of starting again.
                        voicePlayer.setRepeat(false);
                    } catch (Throwable ex) {
                        AppLog.info("PS.ClockPlayerThread", ex);
                        stopRequested = true;
                    }
                }

                // After a natural end or a timeout, the thread waits up to 250 ms for playback to
                // finish before release; onEnd can cut this short. A stop or a failure releases at
                // once.
                if (!stopRequested) {
                    AppLog.debug("PS.ClockPlayerThread", "Waiting for release player...");
                    synchronized (this) {
                        try {
                            wait(250);
                        } catch (InterruptedException ex) {
                            AppLog.info("PS.ClockPlayerThread", "Interrupted waiting for end", ex);
                        }
                    }
                }
                try {
                    voicePlayer.release();
                } catch (Exception ex) {
                    AppLog.info("PS.ClockPlayerThread", "Failed to player.release", ex);
                }
                AppLog.debug("PS.ClockPlayerThread", "Player released");
            } catch (Throwable ex) {
                AppLog.info("PS.ClockPlayerThread", ex);
            }
            try {
                // As in AlarmPlayerThread, the end callback runs after a natural end, a stop or a
                // failure, so a stopped or failed voice alarm reports AlarmStopped too.
                if (onEndListener != null) {
                    onEndListener.onEnd();
                    // Cleared after use so the listener is not called twice.
                    onEndListener = null;
                }
            } catch (Throwable ex) {
                AppLog.warn("PS.ClockPlayerThread", "ERROR at OnEnd", ex);
            }
            AppLog.debug("PS.ClockPlayerThread", "end");
        }
    }

    /**
     * Plays a sound file, or the bundled alarm sound, through MediaPlayer with alarm usage on its
     * own thread. The setters must be called before start(). The thread waits on its own monitor,
     * which onCompletion and requestStop notify.
     */
    private static class AlarmPlayerThread extends Thread implements MediaPlayer.OnCompletionListener {

        private final Context context;

        /**
         * Null selects the bundled alarm sound.
         */
        private String soundPath = null;

        private boolean looping = false;

        private long durationMillis = 0;

        private OnEndListener onEndListener;

        private AlarmPlayerThread(Context context) {
            this.context = context;
        }

        private volatile boolean stopRequested = false;

        /**
         * Synchronized so notifyAll can wake the wait in run; a request made before the wait makes
         * run skip it.
         */
        private synchronized void requestStop() {
            stopRequested = true;
            notifyAll();
        }

        private void setDurationMillis(long durationMillis){
            this.durationMillis = durationMillis;
        }

        private void setSoundPath(String soundPath) {
            this.soundPath = soundPath;
        }

        private void setOnEndListener(OnEndListener onEndListener) {
            this.onEndListener = onEndListener;
        }

        /**
         * Tries the file path first. A null path or any failure falls back to the bundled
         * resource, and if that fails too the result is null.
         */
        private MediaPlayer preparePlayer() {
            MediaPlayer result = null;
            if (soundPath != null) {
                try {
                    result = createPlayerFromPath(soundPath);
                } catch (Exception ex) {
                    AppLog.warn("PS.AlarmPlayerThread", "setup: ERROR. Using default sound.", ex);
                }
            }
            try {
                if (result == null) {
                    result = createPlayerFromResource(context, R.raw.alarm);
                }
            } catch (Exception ex) {
                AppLog.error("PS.AlarmPlayerThread", "setup: ERROR at loading resource.", ex);
                result = null;
            }
            return result;
        }

        private static MediaPlayer createPlayerFromResource(Context context, int resId) throws IOException {
            MediaPlayer player = createMediaPlayer();
            // An android.resource URI made from the package name and resource id lets MediaPlayer
            // read a raw resource.
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            player.setDataSource(context, soundUri);
            // prepare() blocks until the source is ready, which is acceptable because this runs on
            // the player thread.
            player.prepare();
            return player;
        }

        private static MediaPlayer createPlayerFromPath(String filePath) throws IOException {
            MediaPlayer player = createMediaPlayer();
            try {
                player.setDataSource(filePath);
                player.prepare();
            } catch (IOException | RuntimeException ex) {
                // Releases the native player before rethrowing, so a failed file does not leave
                // one open while the fallback is built.
                player.release();
                throw ex;
            }
            return player;
        }

        private static MediaPlayer createMediaPlayer() {
            // Alarm usage routes the sound to the alarm stream, so it follows the alarm volume.
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            MediaPlayer player = new MediaPlayer();
            player.setAudioAttributes(audioAttributes);
            return player;
        }

        public void setLooping(boolean looping) {
            this.looping = looping;
        }

        @Override
        public synchronized void onCompletion(MediaPlayer mp) {
            notifyAll();
        }

        @Override
        public void run() {
            AppLog.debug("PS.AlarmPlayerThread", "start");

            try {
                MediaPlayer mp = preparePlayer();
                mp.setLooping(looping);
                // The listener is set before start(), so a very short sound cannot finish before
                // its completion is reported.
                mp.setOnCompletionListener(this);
                mp.start();
                try {
                    synchronized (this) {
                        // A zero duration means no limit. The wait then ends only through
                        // onCompletion or requestStop; when looping, MediaPlayer does not report
                        // completion, so only requestStop ends it. A stop requested before this
                        // point skips the wait.
                        if (!stopRequested) {
                            if (durationMillis == 0) {
                                wait();
                            } else {
                                // A duration is only set for ringType 1, together with looping.
                                wait(durationMillis);
                            }
                        }
                    }
                } catch (InterruptedException ex) {
                    AppLog.info("PS.AlarmPlayerThread", "Interrupted waiting for duration", ex);
                } finally {
                    // Unless a stop was requested, the thread waits up to 500 ms more before
                    // release; a stop releases at once.
                    if (!stopRequested) {
                        AppLog.debug("PS.AlarmPlayerThread", "waiting for end playing");
                        synchronized (this) {
                            try {
                                wait(500);
                            } catch (InterruptedException ex) {
                                AppLog.info("PS.AlarmPlayerThread", "Interrupted waiting for end", ex);
                            }
                        }
                    }
                    try {
                        mp.release();
                    } catch (Exception ex) {
                        AppLog.info("PS.AlarmPlayerThread", "Failed to mp.release", ex);
                    }
                }
            } catch (Exception ex) {
                AppLog.info("PS.AlarmPlayerThread", ex);
            }
            try {
                // This callback runs whether playback ended by itself, timed out or was stopped by
                // requestStop. It also runs when the player could not be prepared.
                if (onEndListener != null) {
                    onEndListener.onEnd();
                    onEndListener = null;
                }
            } catch (Exception ex) {
                AppLog.warn("PS.AlarmPlayerThread", "ERROR at OnEnd", ex);
            }
        }
    }

    /**
     * Inner rather than static, so it can reach stopSelfResult and getAlarmComponents of the
     * service. It owns the current player threads, and its own monitor guards alarmActive and
     * currentAlarmId and serves as the idle wait in waitForTask.
     */
    private class AlarmTaskProcessor extends TaskWorker {

        /**
         * Read on each idle round and before each play to check for a call.
         */
        private final TelephonyManager telephonyManager;

        private AlarmPlayerThread alarmPlayerThread = null;

        private ClockPlayerThread alarmClockPlayerThread = null;

        private ClockPlayerThread pendingClockPlayerThread = null;

        private volatile boolean alarmStopRequested = false;

        /**
         * True from the start of a playback until notifyAlarmStopped; while true, waitForTask
         * keeps the service running.
         */
        private volatile boolean alarmActive = false;

        /**
         * Id of the most recently started alarm, -1 before the first one; end callbacks compare
         * against it so that a replaced thread cannot report a stop.
         */
        private int currentAlarmId = -1;

        private AlarmTaskProcessor(Context context, Handler handler) {
            super(context);
            if (handler == null) {
                throw new IllegalArgumentException("handler == null");
            }
            telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        @Override
        protected boolean stopServiceById(int startId) {
            // stopSelfResult stops the service only when startId is the latest start id, so a
            // newer start command keeps it alive and this returns false.
            return stopSelfResult(startId);
        }

        /**
         * Returns true when the service agreed to stop and false when a task arrived or a stop was
         * refused. For example, with an alarm active and an empty queue, it sleeps 250 ms per
         * round and checks the call state each time until a task arrives or the alarm stops.
         */
        @Override
        protected boolean waitForTask(Task task) {
            while (taskQueue.isEmpty()) {
                boolean isAlarmActive = alarmStopRequested || alarmActive;
                if (!isAlarmActive) {
                    if (task != null) {
                        // アラーム中でない場合はサービスを終了する
                        if (stopServiceById(task.startId)) {
                            // The worker's finished flag is set before success is reported.
                            finished = true;
                            return true;
                        } else {
                            return false;
                        }
                    }
                }

                // The lock is the one notifyAlarmStopped notifies, so the end of an alarm wakes
                // this wait early and the stop check runs on the next round.
                synchronized (this) {
                    if (taskQueue.isEmpty()) {
                        try {
                            wait(250);
                        } catch (InterruptedException ex) {
                            AppLog.info("PlayerService.Thread", ex);
                        }
                        // The call state is checked on every idle round. Each thread is asked to
                        // stop and its reference is cleared so later steps do not stop it again;
                        // the threads' end callbacks then report the stop.
                        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                            // 着信中は再生を停止する
                            try {
                                if (pendingClockPlayerThread != null) {
                                    pendingClockPlayerThread.requestStop();
                                    pendingClockPlayerThread = null;
                                }
                            } catch (Exception ex) {
                                AppLog.info("PlayerService.Thread", ex);
                            }
                            try {
                                if (alarmPlayerThread != null) {
                                    alarmPlayerThread.requestStop();
                                    alarmPlayerThread = null;
                                }
                            } catch (Exception ex) {
                                AppLog.info("PlayerService.Thread", ex);
                            }
                            try {
                                if (alarmClockPlayerThread != null) {
                                    alarmClockPlayerThread.requestStop();
                                    alarmClockPlayerThread = null;
                                }
                            } catch (Exception ex) {
                                AppLog.info("PlayerService.Thread", ex);
                            }
                        }
                    }
                }
            }
            AppLog.info("PlayerService.Thread", "PST: New task found.");
            return false;
        }

        @Override
        protected Task createTask(Intent intent, int startId) {
            // A null intent is passed to the base class unchanged.
            if (intent == null) {
                return super.createTask(null, startId);
            }
            final String action = intent.getAction();
            // Actions are matched by the short name IntentActions.simpleName returns.
            final String actionID = IntentActions.simpleName(action);

            AppLog.debug("PlayerService.Thread", "createTask: action = " + action + ", actionID = " + actionID);

            if ("PlayerAlarm".equals(actionID)) {
                // アラームの再生を開始する
                AppLog.debug("PlayerService.Thread", "createTask: Setting up to play alarm");
                // Only the first alarm id in the extra is used.
                final int[] alarmIds = intent.getIntArrayExtra("AlarmId");
                return new PlayAlarmTask(intent, startId, alarmIds[0]);
            } else if ("PlayerStopAlarm".equals(actionID) || "PlayerStopSnooze".equals(actionID)) {
                final int[] alarmIds = intent.getIntArrayExtra("AlarmId");
                int alarmId;
                // A missing or empty id extra becomes -1, which is passed on in AlarmStopped.
                if (alarmIds == null || alarmIds.length <= 0) {
                    alarmId = -1;
                } else {
                    alarmId = alarmIds[0];
                }
                // Both stop actions share one task type; the flag records which one was sent.
                final boolean stopSnooze = "PlayerStopSnooze".equals(actionID);
                return new StopAlarmTask(intent, startId, alarmId, stopSnooze);
            } else {
                // Unsupported intent: Ignore
                AppLog.error("PlayerService.Thread", "ERROR: Unsupported Intent. act=" + action);
                // processTask takes no action for this type.
                return new UnsupportedTask(intent, startId);
            }
        }

        @Override
        protected void processTask(Task task) {
            try {
                if (task instanceof StopAlarmTask) {
                    AppLog.debug("PlayerService.Thread", "processTask: StopAlarmTask found.");
                    // The stop is only requested and the references are kept. AlarmStopped is sent
                    // here at once; the threads' own end callbacks can still send one for the same
                    // id with stopSnooze false, since currentAlarmId is unchanged.
                    if (alarmPlayerThread != null) {
                        try {
                            alarmPlayerThread.requestStop();
                        } catch (Exception ex) {
                            AppLog.info("PlayerService.Thread", "Failed to alarmPlayerThread.dispose", ex);
                        }
                    }
                    if (alarmClockPlayerThread != null) {
                        try {
                            alarmClockPlayerThread.requestStop();
                        } catch (Exception ex) {
                            AppLog.info("PlayerService.Thread", "Failed to alarmClockPlayerThread.dispose", ex);
                        }
                    }
                    notifyAlarmStopped(((StopAlarmTask) task).alarmId, ((StopAlarmTask) task).stopSnooze);
                } else if (task instanceof PlayAlarmTask) {
                    AppLog.debug("PlayerService.Thread", "processTask: PlayAlarmTask found.");
                    // Any exception from playing is caught and logged below, so the worker keeps
                    // handling tasks.
                    playAlarm((PlayAlarmTask) task);
                }
            }
            catch (Exception ex) {
                AppLog.warn("PlayerService.Thread", ex);
            }
        }

        /**
         * Sends AlarmStopped to the service class with the id wrapped in a one-element array, the
         * same form createTask reads. It runs on the worker thread for stop tasks and on player
         * threads from end callbacks, which already hold this lock; the lock is reentrant.
         */
        private void notifyAlarmStopped(int alarmId, boolean stopSnooze) {
            AppLog.debug("PlayerService.Thread", "notifyAlarmStoppedToAlarmController: alarmId=" + alarmId + ", stopSnooze=" + stopSnooze);
            final Intent intent = new Intent(IntentActions.actionName(context, "AlarmStopped"));
            intent.putExtra("AlarmId", new int[]{alarmId});
            intent.putExtra("StopSnooze", stopSnooze);
            intent.setClass(context, getAlarmComponents().getServiceClass());
            context.startService(intent);
            // Clearing the flag and notifying under the lock lets waitForTask see the alarm is
            // over and try to stop the service.
            synchronized (this) {
                alarmActive = false;
                this.notifyAll();
            }
        }

        private void playAlarm(PlayAlarmTask task) {
            AppLog.debug("PlayerService.Thread", "processAlarmTask: start");

            // Any earlier playback is stopped first, so only one alarm sounds at a time.
            if (alarmPlayerThread != null) {
                AppLog.info("PlayerService.Thread", "Trying alarmPlayerThread.dispose");
                try {
                    alarmPlayerThread.requestStop();
                    alarmPlayerThread = null;
                } catch (Exception ex) {
                    AppLog.info("PlayerService.Thread", "Failed to alarmPlayerThread.dispose", ex);
                }
            }
            if (alarmClockPlayerThread != null) {
                AppLog.info("PlayerService.Thread", "Trying alarmClockPlayerThread.dispose");
                try {
                    alarmClockPlayerThread.requestStop();
                    alarmClockPlayerThread = null;
                } catch (Exception ex) {
                    AppLog.info("PlayerService.Thread", "Failed to alarmClockPlayerThread.dispose", ex);
                }
            }

            // During a call no thread is started, and alarmActive and currentAlarmId are left as
            // they were.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // 着信中は鳴動しない
                return;
            }

            final AlarmPref alarmPref = AppPrefs.loadAlarm(context, task.alarmId);
            // soundType 2 and 3 speak the time, and 3 also plays the pre-alarm sound. soundType 1
            // plays the custom file at soundExtPath. Any other value plays the bundled alarm
            // sound.
            if (alarmPref.soundType == 2 || alarmPref.soundType == 3) {
                // -1 for both hour and minute makes the thread play the current time.
                alarmClockPlayerThread = new ClockPlayerThread(context, -1, -1);

                // 音声出力の利用形態の設定
                alarmClockPlayerThread.setUsage(AudioAttributes.USAGE_ALARM);

                // ループ設定
                switch (alarmPref.ringType) {
                    // ringType 0 plays once; 1 loops for ringDuration seconds, for example 60
                    // gives 60000 ms; any other value keeps the thread defaults, playing once with
                    // no time limit.
                    case 0: {
                        alarmClockPlayerThread.setLooping(false);
                        break;
                    }
                    case 1: {
                        alarmClockPlayerThread.setLooping(true);
                        alarmClockPlayerThread.setDurationMillis(alarmPref.ringDuration * 1000);
                        break;
                    }
                }

                // アラーム前の音の設定
                if (alarmPref.soundType == 3) {
                    // Any other soundType leaves preAlarm at 0, so the notice-sound preference
                    // decides the prefix.
                    alarmClockPlayerThread.setPreAlarm(1);
                }

                // イベントリスナーの設定と再生開始
                alarmClockPlayerThread.setOnEndListener(new OnEndListener() {
                    @Override
                    public void onEnd() {
                        AppLog.debug("PlayerService.Thread", "alarmClockPlayerThread#onEnd");
                        // Checked under the lock the flag is set with, so a thread replaced by a
                        // newer alarm cannot clear the flag of the alarm that sounds now.
                        synchronized (AlarmTaskProcessor.this) {
                            // The listener holds the task it was made for, so the compare uses
                            // that alarm's id and not a newer one.
                            if (task.alarmId == currentAlarmId) {
                                notifyAlarmStopped(task.alarmId, false);
                            }
                        }
                    }
                });
                // The thread starts before alarmActive and currentAlarmId are set below.
                alarmClockPlayerThread.start();

            } else {
                alarmPlayerThread = new AlarmPlayerThread(context);
                // Any soundType other than 1 leaves the path null, so the bundled alarm sound
                // plays.
                if (alarmPref.soundType == 1) {
                    alarmPlayerThread.setSoundPath(alarmPref.soundExtPath);
                }

                // ループ設定
                switch (alarmPref.ringType) {
                    case 0: {
                        alarmPlayerThread.setLooping(false);
                        break;
                    }
                    case 1: {
                        alarmPlayerThread.setLooping(true);
                        alarmPlayerThread.setDurationMillis(alarmPref.ringDuration * 1000);
                        break;
                    }
                }

                // イベントリスナーの設定と再生開始
                alarmPlayerThread.setOnEndListener(new OnEndListener() {
                    @Override
                    public void onEnd() {
                        AppLog.debug("PlayerService.Thread", "alarmPlayerThread#onEnd");
                        // Checked under the lock the flag is set with, so a thread replaced by a
                        // newer alarm cannot clear the flag of the alarm that sounds now.
                        synchronized (AlarmTaskProcessor.this) {
                            if (task.alarmId == currentAlarmId) {
                                notifyAlarmStopped(task.alarmId, false);
                            }
                        }
                    }
                });
                AppLog.info("PlayerService.Thread", "Starting alarmPlayerThread");
                alarmPlayerThread.start();
            }

            // Set under the same lock the end callbacks and waitForTask use, so they see a
            // consistent pair of values.
            synchronized (this) {
                alarmActive = true;
                currentAlarmId = task.alarmId;
            }
        }
    }

    /**
     * Stands for an unsupported action, so the base class still receives a task with its startId.
     */
    private static class UnsupportedTask extends TaskWorker.Task {

        private UnsupportedTask(Intent intent, int startId) {
            super(intent, startId);
        }
    }

    private static class PlayAlarmTask extends TaskWorker.Task {
        /**
         * First element of the AlarmId extra; it selects the preferences to load and is compared
         * with currentAlarmId when the sound ends.
         */
        private int alarmId;

        private PlayAlarmTask(Intent intent, int startId, int alarmId) {
            super(intent, startId);
            this.alarmId = alarmId;
        }
    }

    private static class StopAlarmTask extends TaskWorker.Task {
        private final int alarmId;
        /**
         * True only for the PlayerStopSnooze action; forwarded as the StopSnooze extra of
         * AlarmStopped.
         */
        private final boolean stopSnooze;

        private StopAlarmTask(Intent intent, int startId, int alarmId, boolean stopSnooze) {
            super(intent, startId);
            this.alarmId = alarmId;
            this.stopSnooze = stopSnooze;
        }
    }
}
