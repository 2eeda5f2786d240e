/*
 * Runs a foreground service that speaks the time and sounds alarms, each on its own thread, under
 * one task worker. onStartCommand posts the foreground notification and passes the intent on.
 * PlayerThread.createTask turns each action into a clock, play-alarm, stop-alarm or ignored task,
 * and processTask starts or stops ClockPlayerThread and AlarmPlayerThread instances. Those threads
 * wait on their own monitor for playback end, a deadline or requestStop, then release their player
 * and call an OnEndListener that clears isClockPlaying or reports the alarm stopped. waitForTask
 * polls every 250 ms while anything plays, stops all playback during a call, and asks to stop the
 * service once nothing plays.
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
import java.util.Calendar;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.AudioUtils;
import net.seldatro.android.device.BaseService;
import net.seldatro.android.device.NotificationHelper;
import net.seldatro.android.device.ScreenStateUtils;
import net.seldatro.android.device.TaskWorker;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;
import net.seldatro.android.voiceclock.startup.AlarmChecker;

/**
 * Foreground service which plays the time signal and alarms.
 */
public abstract class PlayerService extends BaseService {
    /**
     * Return whether the time signal may be played now.
     *
     * @param context Context
     * @return true if the time signal may be played
     */
    private static boolean isTimeSignalAllowed(final Context context) {
        // Declines when the screen state reads -1 and the sleep-mode preference is set; every
        // preference is read fresh on each call, so a change applies to the next signal.
        if ((ScreenStateUtils.getScreenState(context) == -1)
                && (AppPrefs.isTimeSignalDisabledOnSleepMode(context))) {
            return false;
        }

        // The current local hour of day (0-23) and minute are passed on; at 13:05 the suppression
        // check receives hour 13 and minute 5.
        Calendar calendar = Calendar.getInstance();

        // Detect suppressed time
        if (AppPrefs.isTimeSuppressed(
                context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))) {
            return false;
        }

        // Beyond that, it plays only when the on-call preference is set or no call is in progress,
        // and not when auto-silent mode is on while the device is silent.
        if (AppPrefs.isTimeSignalEnabledOnCall(context)
                || AlarmChecker.canPlayTimeSignal(context)) {
            if (AppPrefs.isAutoSilentMode(context) && AudioUtils.isSilent(context)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected TaskWorker createWorker() {
        // The worker and every player thread it starts get the application context. The
        // no-argument Handler binds to the Looper of the thread calling this method, so that
        // thread must have one.
        return new PlayerThread(getApplicationContext(), new Handler());
    }

    /**
     * Return the component classes used by this service.
     *
     * @return Component provider
     */
    protected abstract AlarmController.ComponentProvider getPlayerConfig();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        AppLog.debug("PlayerService", "onStartCommand: action = " + (intent != null ? intent.getAction() : null));

        // Post notification to the notification bar and make the service foreground service.
        showForegroundNotification();
        // The notification is posted on every start command, before the intent is handed to the
        // superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    private void showForegroundNotification() {
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        // Tapping the notification opens the snooze activity chosen by the subclass's component
        // provider.
        notificationIntent.setClass(context, getPlayerConfig().getSnoozeActivityClass());
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // A fixed request code with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent
        // and refresh it rather than create another.
        int requestCode = 8;
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Make service foregrounded and show pending notification to the notification bar
        AppLog.debug("PlayerService", "startClockForegroundService: startForeground");
        // Notification id 1 is used on every start command, so repeated starts update one
        // notification instead of stacking them.
        startForeground(1,
                NotificationHelper.buildNotification(context,
                        getString(R.string.notification_channel_time_id),
                        R.drawable.ic_launcher, System.currentTimeMillis(),
                        getString(R.string.time_notification_title_text),
                        getString(R.string.time_notification_content_text), pendingIntent));
    }

    /**
     * Interface to be called when a thread is finished.
     */
    private interface OnEndListener {
        void onEnd();
    }

    /**
     * Alarm player thread class.
     */
    private static class AlarmPlayerThread extends Thread implements MediaPlayer.OnCompletionListener {
        private final Context context;
        private String soundPath = null;
        private boolean looping = false;
        /**
         * Playback length in milliseconds; 0 means wait for completion or a stop.
         */
        private long duration = 0;
        /**
         * Set by requestStop from the worker thread; volatile so the check after the wait in run
         * sees it without holding the monitor.
         */
        private volatile boolean ended = false;
        private OnEndListener onEndListener;

        private AlarmPlayerThread(Context context) {
            this.context = context;
        }

        /**
         * Loads a raw resource through an android.resource URI built from the package name and the
         * numeric id.
         */
        private static MediaPlayer createResourcePlayer(final Context context,
                                                        final int resId) throws IOException {
            MediaPlayer mediaPlayer = createPlayerInstance();

            mediaPlayer.setDataSource(
                    context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
            mediaPlayer.prepare();
            return mediaPlayer;
        }

        /**
         * Taking this monitor makes setting the flag and notifying atomic with run's
         * check-then-wait, so a stop cannot slip in between the check and the wait.
         */
        private synchronized void requestStop() {
            ended = true;
            notifyAll();
        }

        private void setDuration(long duration) {
            this.duration = duration;
        }

        private void setSoundPath(String path) {
            soundPath = path;
        }

        private void setOnEndListener(OnEndListener listener) {
            onEndListener = listener;
        }

        /**
         * Tries the external path first and falls back to the bundled alarm resource when the path
         * is unset or fails to load; returns null only if the resource fails too.
         */
        private MediaPlayer createPlayer() {
            MediaPlayer mediaPlayer = null;
            if (soundPath != null) {
                try {
                    mediaPlayer = createPlayerFromPath(soundPath);
                } catch (Exception e) {
                    AppLog.warn("PS.AlarmPlayerThread", "setup: ERROR. Using default sound.", e);
                }
            }

            try {
                if (mediaPlayer == null) {
                    mediaPlayer = createResourcePlayer(context, R.raw.alarm);
                }
            } catch (Exception e) {
                AppLog.error("PS.AlarmPlayerThread", "setup: ERROR at loading resource.", e);
                mediaPlayer = null;
            }

            return mediaPlayer;
        }

        /**
         * A player that fails setDataSource or prepare is released before the exception is
         * rethrown, so the fallback in createPlayer does not leave it open.
         */
        private static MediaPlayer createPlayerFromPath(final String path) throws IOException {
            MediaPlayer mediaPlayer = createPlayerInstance();

            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException | RuntimeException e) {
                mediaPlayer.release();
                throw e;
            }
            return mediaPlayer;
        }

        /**
         * USAGE_ALARM routes playback to the alarm stream, so the alarm volume applies instead of
         * the media volume.
         */
        private static MediaPlayer createPlayerInstance() {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();

            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(audioAttributes);
            return mediaPlayer;
        }

        public void setLooping(boolean value) {
            looping = value;
        }

        @Override
        public synchronized void onCompletion(MediaPlayer mp) {
            notifyAll();
        }

        @Override
        public void run() {
            AppLog.verbose("PS.AlarmPlayerThread", "start");

            try {
                // If createPlayer returns null, the next line throws; the outer catch logs it and
                // the end listener below still runs.
                MediaPlayer mediaPlayer = createPlayer();
                mediaPlayer.setLooping(looping);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.start();

                try {
                    synchronized (this) {
                        // Duration 0 waits until playback completes or requestStop is called. With
                        // looping and no duration, only requestStop ends it. A stop requested
                        // before this point skips the wait.
                        if (!ended) {
                            if (duration == 0) {
                                this.wait();
                            } else {
                                // Timed mode: a ring duration of 30 s arrives here as 30000 ms;
                                // onCompletion or requestStop can wake it sooner.
                                this.wait(duration);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    AppLog.debug("PS.AlarmPlayerThread", "Interrupted waiting for duration", e);
                } finally {
                    // Without a stop, up to 500 ms more are allowed, cut short by onCompletion or
                    // requestStop, before the player is released.
                    if (!ended) {
                        AppLog.verbose("PS.AlarmPlayerThread", "waiting for end playing");
                        synchronized (this) {
                            try {
                                this.wait(500);
                            } catch (InterruptedException e) {
                                AppLog.debug("PS.AlarmPlayerThread", "Interrupted waiting for end", e);
                            }
                        }
                    }

                    try {
                        // Release runs whether the wait ended by timeout, completion, interrupt or
                        // stop.
                        mediaPlayer.release();
                    } catch (Exception e) {
                        AppLog.debug("PS.AlarmPlayerThread", "Failed to mp.release", e);
                    }
                }
            } catch (Exception e) {
                AppLog.info("PS.AlarmPlayerThread", e);
            }

            try {
                // This listener runs after requestStop and after a failed setup too, so the alarm
                // is reported as stopped in every case.
                if (onEndListener != null) {
                    onEndListener.onEnd();
                    onEndListener = null;
                }
            } catch (Exception e) {
                AppLog.warn("PS.AlarmPlayerThread", "ERROR at OnEnd", e);
            }
        }
    }

    /**
     * Clock player thread class.
     */
    private static class ClockPlayerThread extends Thread implements VoiceClockPlayer.TonePlayerListener {
        private final Context context;
        private final VoiceClockPlayer player;
        private final int hour;
        private final int minute;
        /**
         * 1 selects the pre-alarm prefix sound in run; any other value falls back to the
         * notice-sound preference.
         */
        private int preAlarm = 0;
        private boolean looping = false;
        /**
         * Playing time in milliseconds; 0 plays until the voice player reports its end.
         */
        private long duration = 0;
        /**
         * stopRequested is set by requestStop or onError, ended only by onEnd; both are volatile
         * because run also reads them outside the monitor.
         */
        private volatile boolean stopRequested = false;
        private volatile boolean ended = false;
        private OnEndListener onEndListener;

        private ClockPlayerThread(final Context context, int hour, int min) {
            this.context = context;
            // The voice player lives and dies with this thread: run releases it before the end
            // listener is called.
            player = new VoiceClockPlayer(context, 1);
            this.hour = hour;
            this.minute = min;
        }

        private synchronized void requestStop() {
            stopRequested = true;
            notifyAll();
        }

        private void setLooping(boolean looping) {
            this.looping = looping;
        }

        private void setOnEndListener(OnEndListener listener) {
            onEndListener = listener;
        }

        private void setPreAlarm(int alarm) {
            preAlarm = alarm;
        }

        private void setDuration(long duration) {
            this.duration = duration;
        }

        /**
         * Alarm playback passes USAGE_ALARM here, the time signal the user's preferred usage.
         */
        private void setUsage(int usage) {
            player.setUsage(usage);
        }

        @Override
        public void onContinue(VoiceClockPlayer tonePlayer) {
        }

        @Override
        public void onEnd(VoiceClockPlayer tonePlayer) {
            try {
                AppLog.verbose("PS.ClockPlayerThread", "onEnd: start");
                // Set before taking the lock; the notify wakes run, whose untimed branch breaks on
                // ended.
                ended = true;
                synchronized (ClockPlayerThread.this) {
                    ClockPlayerThread.this.notifyAll();
                }
            } catch (Exception e) {
                AppLog.error("PS.ClockPlayerThread", "onEnd: ERROR", e);
            }
        }

        @Override
        public void onError(VoiceClockPlayer tonePlayer) {
            try {
                AppLog.verbose("PS.ClockPlayerThread", "onError: start");

                synchronized (ClockPlayerThread.this) {
                    // Treated as a stop: run skips the release delay.
                    stopRequested = true;
                    ClockPlayerThread.this.notifyAll();
                }
            } catch (Exception e) {
                AppLog.error("PS.ClockPlayerThread", "onError: ERROR", e);
            }
            AppLog.verbose("PS.ClockPlayerThread", "onError: end");
        }

        @Override
        public void run() {
            AppLog.verbose("PS.ClockPlayerThread", "start");

            // Sound played before the voice
            if (preAlarm == 1) {
                // preAlarm 1 wins over the notice-sound preference, so the voice alarm with sound
                // type 3 always starts with the pre-alarm sound.
                player.setPrefixSoundId(R.raw.alarm_pre);
            } else if (AppPrefs.isNoticeSound(context)) {
                player.setPrefixSoundId(AppPrefs.getNoticeSoundResId(context));
            }

            // Repeat starts from looping and is switched off on each normal exit from the wait
            // loop.
            player.setRepeat(looping);
            player.setListener(ClockPlayerThread.this);

            try {
                // The deadline counts from here, before playback starts, so setup time inside
                // playTime counts toward duration.
                long startTimeMs = System.currentTimeMillis();
                AppLog.verbose("PS.ClockPlayerThread", "startTime: " + startTimeMs);

                // An hour or minute of -1, as the alarm path passes, speaks the current time
                // instead of a fixed one.
                if (hour > -1 && minute > -1) {
                    player.playTime(hour, minute);
                } else {
                    player.playCurrentTime();
                }

                try {
                    // Play until end of playing or being stopped.
                    while (true) {
                        // Done once a duration is set and less than 20 ms remain: with duration
                        // 30000 and 29985 ms elapsed, 29985 + 20 >= 30000, so no tiny wait is
                        // made. Duration 0 never completes here.
                        boolean completed = !(duration == 0 || System.currentTimeMillis() - startTimeMs + 20 < duration);
                        if (completed) {
                            player.setRepeat(false);
                            break;
                        }

                        try {
                            synchronized (ClockPlayerThread.this) {
                                if (duration == 0) {
                                    // With no duration, only onEnd, onError or requestStop wake
                                    // this wait. A wakeup with neither ended nor stopRequested set
                                    // loops and waits again. One that came before is not waited
                                    // for.
                                    if (!ended && !stopRequested) {
                                        ClockPlayerThread.this.wait();
                                    }
                                    if (ended) {
                                        player.setRepeat(false);
                                        break;
                                    }
                                } else {
                                    // Time left until the deadline, e.g. 30000 - 12000 = 18000 ms
                                    // after 12 s.
                                    long waitTime = duration - (System.currentTimeMillis() - startTimeMs);
                                    // A stop that came before the lock was taken skips the wait.
                                    // onEnd does not end this branch, so a voice that ends early
                                    // still waits out the deadline unless stopped.
                                    if (!stopRequested) {
                                        ClockPlayerThread.this.wait(waitTime);
                                    }

                                    // Deadline reached, with the same 20 ms slack as above.
                                    if (System.currentTimeMillis() - startTimeMs + 20 >= duration) {
                                        player.setRepeat(false);
                                        break;
                                    }
                                }
                            }

                            // Checked after leaving the lock, so a stop or error ends the loop
                            // from either branch.
                            if (stopRequested) {
                                // Stop was requested
                                player.setRepeat(false);
                                break;
                            }
                        } catch (InterruptedException e) {
                            AppLog.verbose("PS.ClockPlayerThread", e);
                            player.setRepeat(false);
                            break;
                        }
                    }
                } catch (Throwable e) {
                    AppLog.info("PS.ClockPlayerThread", e);
                    // Any failure counts as a stop, which skips the release delay below.
                    stopRequested = true;
                }

                // Only a natural end or a deadline gets the 250 ms pause; a stop, an error or a
                // failure releases at once.
                if (!stopRequested) {
                    // Give the player a moment before releasing it.
                    AppLog.verbose("PS.ClockPlayerThread", "Waiting for release player...");
                    synchronized (ClockPlayerThread.this) {
                        try {
                            ClockPlayerThread.this.wait(250);
                        } catch (InterruptedException e) {
                            AppLog.debug("PS.ClockPlayerThread", "Interrupted waiting for end", e);
                        }
                    }
                }

                try {
                    player.release();
                } catch (Exception e) {
                    AppLog.debug("PS.ClockPlayerThread", "Failed to player.release", e);
                }
                AppLog.verbose("PS.ClockPlayerThread", "Player released");
            } catch (Throwable e) {
                AppLog.info("PS.ClockPlayerThread", e);
            }

            try {
                // As in AlarmPlayerThread, the end listener runs after a stop or a failure too, so
                // isClockPlaying is cleared and the alarm reported as stopped.
                if (onEndListener != null) {
                    onEndListener.onEnd();
                    onEndListener = null;
                }
            } catch (Throwable e) {
                AppLog.warn("PS.ClockPlayerThread", "ERROR at OnEnd", e);
            }

            AppLog.verbose("PS.ClockPlayerThread", "end");
        }
    }

    /**
     * Task which means StopAlarm
     */
    private static class StopAlarmTask extends TaskWorker.Task {
        /**
         * Id of the alarm to report as stopped; -1 when the stop intent carried no id.
         */
        private final int alarmId;
        /**
         * True for the stop-snooze action; passed on as the StopSnooze extra of the AlarmStopped
         * intent.
         */
        private final boolean stopSnooze;

        private StopAlarmTask(Intent intent, int startId, int alarmId,
                              boolean stopSnooze) {
            super(intent, startId);
            this.alarmId = alarmId;
            this.stopSnooze = stopSnooze;
        }
    }

    /**
     * Task which means PlayAlarm
     */
    private static class PlayAlarmTask extends TaskWorker.Task {
        /**
         * First id from the PlayerAlarm intent's AlarmId extra.
         */
        private int alarmId;

        private PlayAlarmTask(Intent intent, int startId, int alarmId) {
            super(intent, startId);
            this.alarmId = alarmId;
        }
    }

    /**
     * Task which means playing Clock.
     */
    private static class ClockTask extends TaskWorker.Task {
        /**
         * Time captured when the task was created, not when it runs.
         */
        private int hour;
        private int minute;

        private ClockTask(Intent intent, int startId, int hour, int minute) {
            super(intent, startId);
            this.hour = hour;
            this.minute = minute;
        }
    }

    /**
     * Stands for intents that should do nothing; processTask has no branch for it, so it plays and
     * stops nothing.
     */
    private static class IgnoredTask extends TaskWorker.Task {
        private IgnoredTask(Intent intent, int startId) {
            super(intent, startId);
        }
    }

    /**
     * Worker thread for asynchronous processing of Task objects
     */
    private class PlayerThread extends TaskWorker {
        private final TelephonyManager telephonyManager;

        /**
         * processAlarmTask stops and clears both alarm fields before it starts one of them.
         */
        private AlarmPlayerThread alarmPlayer = null;
        private ClockPlayerThread alarmClockPlayer = null;
        private ClockPlayerThread clockPlayer = null;
        /**
         * Read by createTask and waitForTask on the worker thread and written by end listeners on
         * player threads, hence volatile.
         */
        private volatile boolean isClockPlaying = false;
        private volatile boolean isAlarmPlaying = false;
        /**
         * Id of the alarm now sounding, or -1 before any; guarded by this monitor together with
         * isAlarmPlaying.
         */
        private int alarmId = -1;

        private PlayerThread(Context context, Handler handler) {
            super(context);

            if (handler == null) {
                throw new IllegalArgumentException("handler == null");
            }

            // The call state is polled from this in processAlarmTask and waitForTask.
            telephonyManager = (TelephonyManager) this.context.getSystemService(
                    Context.TELEPHONY_SERVICE);
        }

        /**
         * Notify to AlarmController that the alarm specified through alarmId is stopped.
         *
         * @param alarmId    AlarmId
         * @param stopSnooze true if snooze is stopped
         */
        private void notifyAlarmStopped(final int alarmId, boolean stopSnooze) {
            AppLog.verbose("PlayerService.Thread",
                    "notifyAlarmStoppedToAlarmController: alarmId=" + alarmId + ", stopSnooze=" + stopSnooze);

            // The stop is sent as a start command to the service class from the component
            // provider, with the id wrapped in a one-element array, e.g. alarm 4 becomes AlarmId =
            // [4].
            Intent intent = new Intent(IntentActions.actionName(context, "AlarmStopped"));
            intent.putExtra("AlarmId", new int[]{alarmId});
            intent.putExtra("StopSnooze", stopSnooze);
            intent.setClass(context, PlayerService.this.getPlayerConfig().getServiceClass());
            context.startService(intent);

            // Clearing the flag and notifying under this monitor wakes waitForTask's 250 ms wait
            // at once, so the stop check runs without the poll delay.
            synchronized (this) {
                isAlarmPlaying = false;
                notifyAll();
            }
        }

        /**
         * Stops any running alarm without waiting for it, then starts the new one unless a call is
         * active.
         */
        private void processAlarmTask(final PlayAlarmTask task) {
            AppLog.verbose("PlayerService.Thread", "processAlarmTask: start");

            // Whether need to dispose running alarm
            if (alarmPlayer != null) {
                AppLog.debug("PlayerService.Thread", "Trying alarmPlayerThread.dispose");
                try {
                    // requestStop only signals; the old thread finishes and releases its player on
                    // its own while the new one starts.
                    alarmPlayer.requestStop();
                    alarmPlayer = null;
                } catch (Exception e) {
                    AppLog.debug("PlayerService.Thread", "Failed to alarmPlayerThread.dispose", e);
                }
            }
            if (alarmClockPlayer != null) {
                AppLog.debug("PlayerService.Thread", "Trying alarmClockPlayerThread.dispose");
                try {
                    alarmClockPlayer.requestStop();
                    alarmClockPlayer = null;
                } catch (Exception e) {
                    AppLog.debug("PlayerService.Thread", "Failed to alarmClockPlayerThread.dispose", e);
                }
            }


            // 電話機能（着信or発信？）
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                // During a call the alarm is dropped: earlier players are already stopped, and
                // isAlarmPlaying and alarmId keep their old values.
                return;
            }

            // The alarm's preferences are read each time it fires, so edits apply to the next
            // ring.
            AlarmPref alarmPref = AppPrefs.loadAlarm(context, task.alarmId);

            // Sound types 2 and 3 use the voice player on the alarm stream; hour and minute of -1
            // make it call playCurrentTime() instead of playTime. Type 3 adds the pre-alarm sound.
            // Other types use AlarmPlayerThread, with an external file only for type 1.
            if ((alarmPref.soundType == 2)
                    || (alarmPref.soundType == 3)) {
                alarmClockPlayer = new ClockPlayerThread(context, -1, -1);
                alarmClockPlayer.setUsage(AudioAttributes.USAGE_ALARM);

                switch (alarmPref.ringType) {
                    case 0: {
                        alarmClockPlayer.setLooping(false);
                        break;
                    }
                    case 1: {
                        alarmClockPlayer.setLooping(true);
                        // ringDuration is in seconds: 45 becomes 45000 ms for the thread's
                        // deadline. Type 0 and unknown types leave duration 0, which plays once to
                        // the end.
                        alarmClockPlayer.setDuration(alarmPref.ringDuration * 1000);
                        break;
                    }
                    default:
                        break;
                }

                if (alarmPref.soundType == 3) {
                    alarmClockPlayer.setPreAlarm(1);
                }
                // The listener captures this task, so a thread always reports its own alarm id,
                // which matches alarmId only while no other alarm has started since.
                alarmClockPlayer.setOnEndListener(new OnEndListener() {
                    @Override
                    public void onEnd() {
                        AppLog.verbose("PlayerService.Thread", "alarmClockPlayerThread#onEnd");
                        // Checked under the lock the flag is set with, so a thread replaced by a
                        // newer alarm cannot clear the flag of the alarm that sounds now.
                        synchronized (PlayerThread.this) {
                            if (task.alarmId == alarmId) {
                                notifyAlarmStopped(task.alarmId, false);
                            }
                        }
                    }
                });

                alarmClockPlayer.start();

            } else { // アラームはオリジナル仕様(Melody, Uri)
                alarmPlayer = new AlarmPlayerThread(context);

                if (alarmPref.soundType == 1) {
                    // Only sound type 1 uses the external file; a missing or broken file falls
                    // back to the bundled alarm in createPlayer.
                    alarmPlayer.setSoundPath(alarmPref.soundExtPath);
                }

                switch (alarmPref.ringType) {
                    case 0: {
                        alarmPlayer.setLooping(false);
                        break;
                    }
                    case 1: {
                        alarmPlayer.setLooping(true);
                        alarmPlayer.setDuration(alarmPref.ringDuration * 1000);
                        break;
                    }
                    default:
                        break;
                }

                alarmPlayer.setOnEndListener(new OnEndListener() {
                    @Override
                    public void onEnd() {
                        AppLog.verbose("PlayerService.Thread", "alarmPlayerThread#onEnd");
                        // Checked under the lock the flag is set with, so a thread replaced by a
                        // newer alarm cannot clear the flag of the alarm that sounds now.
                        synchronized (PlayerThread.this) {
                            if (task.alarmId == alarmId) {
                                notifyAlarmStopped(task.alarmId, false);
                            }
                        }
                    }
                });

                AppLog.debug("PlayerService.Thread", "Starting alarmPlayerThread");
                alarmPlayer.start();
            }

            // Set after the thread starts; the end listeners compare their id against this alarmId
            // to decide whether to report the stop.
            synchronized (this) {
                isAlarmPlaying = true;
                alarmId = task.alarmId;
            }
        }

        private ClockTask createClockTask(Intent intent, final int startId) {
            // Play the current time.
            Calendar now = Calendar.getInstance();
            int min = now.get(Calendar.MINUTE);
            int hour = now.get(Calendar.HOUR_OF_DAY);

            // At 7:30 the task holds hour 7 and minute 30, so a task that runs late still speaks
            // the time at which the intent arrived.
            return new ClockTask(intent, startId, hour, min);
        }

        @Override
        protected boolean stopServiceById(int startId) {
            // stopSelfResult returns false when a newer start command has arrived since startId,
            // so the service stays up for it.
            return PlayerService.this.stopSelfResult(startId);
        }

        @Override
        protected boolean waitForTask(TaskWorker.Task task) {
            // Returns false when another task is queued or the stop was refused, and true once the
            // service agreed to stop and finished is set.
            for (; ; ) {
                if (!taskQueue.isEmpty()) {
                    AppLog.debug("PlayerService.Thread", "PST: New task found.");
                    return false;
                }
                // While anything plays the loop keeps polling; with nothing playing and no task,
                // it keeps polling as well.
                boolean playing = isClockPlaying || isAlarmPlaying;

                // Nothing is playing: try to stop the service
                if (!playing && task != null) {
                    if (stopServiceById(task.startId)) {
                        finished = true;
                        return true;
                    }
                    return false;
                }

                synchronized (this) {
                    if (taskQueue.isEmpty()) {
                        try {
                            // A bounded wait, so the call state is rechecked every 250 ms even
                            // when no listener or new task wakes this monitor.
                            wait(250);
                        } catch (InterruptedException e) {
                            AppLog.debug("PlayerService.Thread", e);
                        }

                        // 電話機能（着信or発信？）
                        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                            // An active call stops every player; each end listener then clears its
                            // playing flag (the alarm ones only for the current alarmId), so a
                            // later pass can stop the service.
                            try {
                                if (clockPlayer != null) {
                                    clockPlayer.requestStop();
                                    clockPlayer = null;
                                }
                            } catch (Exception e) {
                                AppLog.debug("PlayerService.Thread", e);
                            }
                            try {
                                if (alarmPlayer != null) {
                                    alarmPlayer.requestStop();
                                    alarmPlayer = null;
                                }
                            } catch (Exception e) {
                                AppLog.debug("PlayerService.Thread", e);
                            }
                            try {
                                if (alarmClockPlayer != null) {
                                    alarmClockPlayer.requestStop();
                                    alarmClockPlayer = null;
                                }
                            } catch (Exception e) {
                                AppLog.debug("PlayerService.Thread", e);
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected TaskWorker.Task createTask(Intent intent, int startId) {
            if (intent == null) {
                return super.createTask(null, startId);
            }

            String action = intent.getAction();
            // Actions are compared by the short name IntentActions derives from the full action
            // string.
            String actionId = IntentActions.simpleName(action);

            AppLog.verbose("PlayerService.Thread", "createTask: action = " + action + ", actionID = " + actionId);

            if ("PlayerWidgetIsClicked".equals(actionId)) {
                // A click while the clock speaks is ignored; while an alarm rings it stops the
                // alarm without ending snooze; otherwise it speaks the time.
                if (isClockPlaying) {
                    AppLog.verbose("PlayerService.Thread", "createTask: isClockPlaying");
                    return new IgnoredTask(intent, startId);
                } else if (isAlarmPlaying) {
                    AppLog.verbose("PlayerService.Thread", "createTask: isAlarmPlaying");
                    return new StopAlarmTask(intent, startId, alarmId, false);
                } else {
                    AppLog.verbose("PlayerService.Thread", "createTask: Setting up to play clock");
                    return createClockTask(intent, startId);
                }
            } else if ("PlayerAlarm".equals(actionId)) {
                AppLog.verbose("PlayerService.Thread", "createTask: Setting up to play alarm");
                int[] alarmIds = intent.getIntArrayExtra("AlarmId");
                // Expects AlarmId to hold at least one id; only the first one is played.
                return new PlayAlarmTask(intent, startId, alarmIds[0]);
            } else if ("PlayerStopAlarm".equals(actionId)
                    || "PlayerStopSnooze".equals(actionId)) {
                int alarmId = -1;
                int[] alarmIds = intent.getIntArrayExtra("AlarmId");
                if (alarmIds != null && alarmIds.length > 0) {
                    alarmId = alarmIds[0];
                }
                // Both stop actions build the same task; only PlayerStopSnooze sets stopSnooze.
                boolean stopSnooze = "PlayerStopSnooze".equals(actionId);
                return new StopAlarmTask(intent, startId, alarmId, stopSnooze);
            } else if ("TimeSignal".equals(actionId)) {
                if (!isTimeSignalAllowed(context)) {
                    AppLog.verbose("PlayerService.Thread", "createTask: Time signal disabled");
                    return new IgnoredTask(intent, startId);
                }
                // A new time signal during speech replaces the running clock thread; during an
                // alarm it is dropped so the alarm goes on uninterrupted.
                if (isClockPlaying) {
                    AppLog.verbose("PlayerService.Thread", "createTask: isClockPlaying");
                    return createClockTask(intent, startId);
                } else if (isAlarmPlaying) {
                    AppLog.verbose("PlayerService.Thread", "createTask: isAlarmPlaying");
                    return new IgnoredTask(intent, startId);
                } else {
                    AppLog.verbose("PlayerService.Thread", "createTask: Setting up to play clock");
                    return createClockTask(intent, startId);
                }
            } else {
                AppLog.error("PlayerService.Thread", "ERROR: Unsupported Intent. act=" + action);
                return new IgnoredTask(intent, startId);
            }
        }

        @Override
        protected void processTask(TaskWorker.Task task) {
            try {
                if (task instanceof ClockTask) {
                    AppLog.verbose("PlayerService.Thread", "processTask: ClockTask found.");
                    // Set before the old thread is stopped and the new one started, so waitForTask
                    // sees no gap with nothing playing.
                    isClockPlaying = true;

                    ClockTask ctask = (ClockTask) task;
                    // The old thread is stopped without waiting for it. Its end listener is
                    // removed first, so isClockPlaying, set above, stays true for the new thread.
                    if (clockPlayer != null) {
                        try {
                            clockPlayer.setOnEndListener(null);
                            clockPlayer.requestStop();
                        } catch (Exception e) {
                            AppLog.debug("PlayerService.Thread", "Failed to clockPlayerThread.dispose", e);
                        }
                    }

                    clockPlayer = new ClockPlayerThread(context, ctask.hour, ctask.minute);
                    // The time signal uses the user's chosen audio usage rather than the alarm
                    // usage.
                    clockPlayer.setUsage(AppPrefs.getAudioUsage(context));
                    clockPlayer.setOnEndListener(new OnEndListener() {
                        @Override
                        public void onEnd() {
                            synchronized (PlayerThread.this) {
                                AppLog.verbose("PlayerService.Thread", "CPT.onEnd");
                                isClockPlaying = false;
                                PlayerThread.this.notifyAll();
                            }
                        }
                    });
                    clockPlayer.start();

                } else if (task instanceof StopAlarmTask) {
                    AppLog.verbose("PlayerService.Thread", "processTask: StopAlarmTask found.");
                    // Both alarm paths are stopped because the task does not record which of them
                    // is running.
                    if (alarmPlayer != null) {
                        try {
                            alarmPlayer.requestStop();
                        } catch (Exception e) {
                            AppLog.debug("PlayerService.Thread", "Failed to alarmPlayerThread.dispose", e);
                        }
                    }
                    if (alarmClockPlayer != null) {
                        try {
                            alarmClockPlayer.requestStop();
                        } catch (Exception e) {
                            AppLog.debug("PlayerService.Thread", "Failed to alarmClockPlayerThread.dispose", e);
                        }
                    }
                    // Reported even when no player ran, using the task's id, which is -1 when the
                    // intent gave none.
                    notifyAlarmStopped(((StopAlarmTask) task).alarmId, ((StopAlarmTask) task).stopSnooze);

                } else if (task instanceof PlayAlarmTask) {
                    AppLog.verbose("PlayerService.Thread", "processTask: PlayAlarmTask found.");
                    processAlarmTask((PlayAlarmTask) task);
                }
            } catch (Exception e) {
                // Any exception is logged here, so it does not leave processTask.
                AppLog.warn("PlayerService.Thread", e);
            }
        }
    }
}
