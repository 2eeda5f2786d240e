/*
 * Speaks a clock time by turning an hour and minute into an ordered list of sound items and
 * playing them on a background thread. The public play methods pick a reading mode and a voice
 * delay from AppPrefs. createOptions builds the matching VoiceOptions subclass, and playVoice
 * assembles the items with an optional prefix sound, replaces the previous thread and starts a new
 * one. Each thread loads or prepares its audio, calls onPrepare, waits for play(), then plays once
 * or loops while repeat is set. Thread events reach ThreadListener, which clears the shared
 * playing flag and forwards them to the optional TonePlayerListener.
 */
package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.seldatro.android.audio.ByteStream;
import net.seldatro.android.audio.WaveFileSequencer;
import net.seldatro.android.device.AppLog;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

/**
 * 時報プレイヤークラス
 */
public class VoiceClockPlayer {
    /**
     * Used to read AppPrefs and resources, and handed to every options object and playback thread
     * this player creates.
     */
    private final Context context;
    /**
     * 再生スレッド
     */
    private PlayerThread thread;
    /**
     * 接頭サウンドのリソースID
     */
    private int prefixSoundId = 0;
    /**
     * 音声出力の利用形態(AudioAttributesのusage)
     */
    private int usage = AudioAttributes.USAGE_MEDIA;
    /**
     * 繰り返し
     */
    private boolean repeat = false;

    /**
     * 再生中
     */
    private volatile boolean playing = false;

    /**
     * プレイヤーID(一時ファイル名に使用)
     */
    private final int playerId;


    /**
     * Optional; ThreadListener checks it for null at every event, and release() clears it, so
     * events after release are dropped. Callbacks can run on the playback thread rather than the
     * thread that started playback.
     */
    private TonePlayerListener listener = null;

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param playerId プレイヤーID(一時ファイル名に使用)
     */
    public VoiceClockPlayer(Context context, int playerId) {
        // Nothing is loaded or played here; work begins only when one of the play methods starts a
        // thread.
        this.context = context;
        this.playerId = playerId;
    }

    /**
     * 音声案内ディレイの取得(単位: ミリ秒)
     *
     * @param context コンテキスト
     * @return ディレイ(単位: ミリ秒)
     */
    private static int getVoiceDelay(Context context) {
        // Player version 0 reads getVoiceDelay and every other version reads getVoiceDelay2.
        // createThread picks the sequencer only for version 1, so any version above 1 pairs
        // getVoiceDelay2 with the MediaPlayer thread.
        final int voiceDelay;
        if (AppPrefs.getPlayerVersion(context) != 0) {
            voiceDelay = AppPrefs.getVoiceDelay2(context);
        } else {
            voiceDelay = AppPrefs.getVoiceDelay(context);
        }
        return voiceDelay;
    }


    /**
     * 再生スレッドを作成する
     *
     * @param sounds   サウンド
     * @param playerId プレイヤーID(一時ファイル名に使用)
     */
    private PlayerThread createThread(SoundItem[] sounds, int playerId) {
        // Version 1 selects the WaveFileSequencer thread, which also receives playerId. Every
        // other version selects the MediaPlayer thread, which takes no playerId.
        if (AppPrefs.getPlayerVersion(this.context) != 1) {
            return new MediaPlayerThread(this.context, sounds);
        } else {
            return new SequencerThread(this.context, sounds, playerId);
        }
    }


    /**
     * 音声再生 ： 表示モードを指定して再生
     *
     * @param mode          表示モード
     * @param hour          時
     * @param minute        分
     * @param voiceDelay    音声案内ディレイ
     */
    private boolean playTimeInMode(int mode, final int hour, final int minute, final int voiceDelay) {
        // The same delay is used twice: inside the options, where getItems adds it to the later
        // items' delays, and in playVoice, where it shifts the first time item when a prefix sound
        // is present.
        VoiceOptions options = createOptions(mode, hour, minute, voiceDelay);
        return playVoice(options, voiceDelay);
    }

    /**
     * 音声再生
     * <p>
     * 再生中は再生しない。
     *
     * @param options     音声オプション
     * @param voiceDelay  音声案内ディレイ
     */
    private synchronized boolean playVoice(VoiceOptions options, int voiceDelay) {
        boolean rc;
        AppLog.debug("VoiceClockPlayer", "playVoice: start");
        // A call made while playing is true returns false and leaves the running thread alone, so
        // overlapping requests are dropped rather than queued. The method shares the instance lock
        // with stop, release and setRepeat.
        if (this.playing) {
            AppLog.debug("VoiceClockPlayer", "playVoice: isPlaying");
            rc = false;
        } else {
            AppLog.debug("VoiceClockPlayer", "playVoice: setup players.");

            // 再生するサウンドをリスト化する
            ArrayList<SoundItem> sounds = new ArrayList<SoundItem>(5);
            // A prefixSoundId of 0 means no prefix. Otherwise the prefix is the first item and has
            // no delay of its own.
            if (this.prefixSoundId != 0) {
                // 頭サウンドがある場合は再生リストに追加
                sounds.add(new ResourceItem(this.prefixSoundId, 0));
            }

            // 時データの再生リスト作成
            try {
                // Example: with a prefix and voiceDelay 300, a first time item whose delay is 0
                // ends up with delay 300. Items after it keep the delays that getItems gave them.
                boolean first = true;
                for (SoundItem sound : options.getItems()) {
                    // Only the first time item is shifted, and its delayMs is changed in place.
                    if (this.prefixSoundId != 0 && first) {
                        // 頭サウンドがある場合、最初のサウンドの出力待ち時間を補正する
                        sound.delayMs += voiceDelay;
                        first = false;
                    }
                    sounds.add(sound);
                }
            } catch (Exception ex) {
                // getItems can throw, for example on a negative hour, which indexes an hour array
                // at a negative position. The error is logged with the options key, and the method
                // returns false with playing still false and no thread started.
                AppLog.error("VoiceClockPlayer", "playVoice: ERROR: Illegal time. " + options.getKey(), ex);
                return false;
            }

            // The previous thread is only replaced once playing is false, which means it ended,
            // reported an error or was stopped. It may still be running its release steps.
            if (this.thread != null) {
                this.thread.requestStop();
            }

            // 再生スレッドスタート
            this.thread = createThread(sounds.toArray(new SoundItem[0]), this.playerId);
            // It becomes the AudioAttributes usage in MediaPlayerThread and the setUsage value in
            // SequencerThread.
            this.thread.setUsage(this.usage);
            this.thread.setRepeat(this.repeat);
            this.thread.setListener(new ThreadListener());
            // Set before start() so the thread's end and error callbacks, which clear it, always
            // run after this write. Besides those callbacks, only stop() clears it.
            this.playing = true;
            this.thread.start();

            // true means only that a thread was started. Loading and playback failures arrive
            // later through the listener's onError.
            rc = true;
        }

        return rc;
    }

    /**
     * 音声再生オプション生成
     *
     * 表示モードに従って{@link VoiceOptions}を生成して返す。
     *
     * @param mode          表示モード
     * @param hour          時
     * @param minute        分
     * @param voiceDelay    音声案内ディレイ
     */
    private VoiceOptions createOptions(int mode, final int hour, final int minute, final int voiceDelay) {
        // Mode 1 builds AM/PM options with amPm 0 before noon and 1 from 12:00. Mode 2 builds
        // 24-hour options, and any other value falls back to 12-hour options. Example: hour 13 in
        // mode 1 becomes amPm 1 with hour 1. In mode 0, hour 13 becomes hour 1, and hour 0 becomes
        // hour 12.
        AppLog.debug("VoiceClockPlayer", "createOptions: mode = " + mode);
        final VoiceOptions result;
        switch (mode) {
            case 1: {
                // AM/PM表現
                result = new AmPmOptions(context, (hour < 12) ? (0) : (1), hour, minute);
                break;
            }
            case 2: {
                // 24時間表現
                result = new TwentyFourHourOptions(context, hour, minute);
                break;
            }
            default: {
                result = new TwelveHourOptions(context, hour, minute);
                break;
            }
        }
        // This must happen before getItems runs in playVoice, because every item after the first
        // adds voiceDelay to its delay.
        result.setVoiceDelay(voiceDelay);

        return result;
    }

    /**
     * 再生を停止する
     */
    public synchronized void stop() {
        // If no thread has been created, only the flag is reset.
        if (this.thread != null) {
            this.thread.requestStop();
        }
        // A stopped thread reports neither end nor error, so playing is cleared here.
        this.playing = false;
    }

    /**
     * 再生を停止し、再生スレッドとリスナーを解放する
     */
    public synchronized void release() {
        // The player stays usable afterwards: the next play call creates a fresh thread. The
        // listener must be set again to receive events.
        stop();
        this.thread = null;
        this.listener = null;
    }

    /**
     * 頭サウンドのリソースIDを変更する
     * <p>
     * 時報再生時に、頭サウンドを先に再生させたい場合に使用する。
     *
     * @param soundId リソースID
     */
    public void setPrefixSoundId(final int soundId) {
        // The new value takes effect at the next playVoice call; a sequence that is already
        // playing keeps its own item list.
        this.prefixSoundId = soundId;
    }

    /**
     * リスナーを設定する
     *
     * @param listener リスナー
     */
    public void setListener(TonePlayerListener listener) {
        // Not synchronized. ThreadListener reads the field anew at each event, so a change affects
        // the events that follow it.
        this.listener = listener;
    }

    /**
     * 繰り返し再生の設定
     *
     * @param repeat true: 繰り返し再生、false: 繰り返しなし
     */
    public synchronized void setRepeat(boolean repeat) {
        this.repeat = repeat;
        // A running thread takes the new value too, so a loop can be ended while it plays.
        if (this.thread != null) {
            this.thread.setRepeat(repeat);
        }
    }

    /**
     * 時刻を指定して再生(時報音声設定に基づいた表示モードを選択)
     *
     * @param hour   時
     * @param minute 分
     */
    public boolean playTime(int hour, int minute) {
        // hour and minute are not checked here; each options class maps the hour into its own
        // range. For example, 25 in 24-hour mode becomes 1.
        return this.playTimeInMode(AppPrefs.getClockReadingMode(this.context), hour, minute, getVoiceDelay(this.context));
    }


    /**
     * 音声出力の利用形態を指定する
     * <p>
     * 初期値は {@link AudioAttributes#USAGE_MEDIA}。
     *
     * @param usage AudioAttributesのusage
     */
    public void setUsage(int usage) {
        // Read only when playVoice creates the next thread; a running thread keeps the usage it
        // started with.
        this.usage = usage;
    }

    /**
     * 時報再生 ： 設定された表示モードで現在時刻を再生
     */
    public boolean playCurrentTime() {
        // Calendar.getInstance uses the default time zone, and HOUR_OF_DAY is in the range 0 to
        // 23, which covers every options mapping.
        Calendar now = Calendar.getInstance();
        return this.playTimeInMode(AppPrefs.getClockReadingMode(this.context), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), getVoiceDelay(this.context));
    }

    /**
     * 音声再生 ： 表示モードを指定して現在時刻を再生
     *
     * @param mode          表示モード
     */
    public boolean playCurrentTime(int mode) {
        // Same as playCurrentTime(), but the caller's mode replaces the reading mode stored in the
        // preferences.
        Calendar now = Calendar.getInstance();
        return this.playTimeInMode(mode, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), getVoiceDelay(this.context));
    }


    /**
     * 時報プレイヤーリスナー
     */
    public interface TonePlayerListener {
        /**
         * エラー発生時に呼び出される
         *
         * @param player プレイヤー
         */
        void onError(VoiceClockPlayer player);

        /**
         * 次のサウンドの出力へ進むときに呼び出される
         *
         * @param player プレイヤー
         */
        void onContinue(VoiceClockPlayer player);

        /**
         * 再生完了時(繰り返しも含む)に呼び出される
         *
         * @param player プレイヤー
         */
        void onEnd(VoiceClockPlayer player);

    }

    /**
     * Passes thread events on to the public listener, and onPrepare starts playback immediately.
     */
    private class ThreadListener implements PlayerThread.Listener {
        /**
         * playing is cleared before the callback, so the listener can start a new playback from
         * inside onError. An exception thrown by the listener is logged and does not reach the
         * thread.
         */
        @Override
        public void onError() {
            VoiceClockPlayer.this.playing = false;
            if (VoiceClockPlayer.this.listener != null) {
                try {
                    VoiceClockPlayer.this.listener.onError(VoiceClockPlayer.this);
                } catch (Exception ex) {
                    AppLog.error("VoiceClockPlayer", "ERROR at EventListener#onError", ex);
                }
            }
        }

        /**
         * run holds the thread's own lock while it calls onPrepare, and play() is synchronized on
         * the same thread object. The reentrant call therefore sets waiting to false at once, and
         * the wait loop that follows is skipped.
         */
        @Override
        public void onPrepare(PlayerThread thread) {
            thread.play();
        }

        /**
         * Only the MediaPlayer thread raises this event, once before each item after the first.
         * The sequencer thread never calls it.
         */
        @Override
        public void onContinue() {
            if (VoiceClockPlayer.this.listener != null) {
                try {
                    VoiceClockPlayer.this.listener.onContinue(VoiceClockPlayer.this);
                } catch (Exception ex) {
                    AppLog.error("VoiceClockPlayer", "ERROR at EventListener#onContinue", ex);
                }
            }
        }

        /**
         * Raised once per run, after the last pass of the repeat loop. It is never raised when the
         * run was stopped or failed.
         */
        @Override
        public void onEnd() {
            VoiceClockPlayer.this.playing = false;
            if (VoiceClockPlayer.this.listener != null) {
                try {
                    VoiceClockPlayer.this.listener.onEnd(VoiceClockPlayer.this);
                } catch (Exception ex) {
                    AppLog.error("VoiceClockPlayer", "ERROR at EventListener#onEnd", ex);
                }
            }
        }
    }

    /**
     * Loads every item into memory, arranges them on one WaveFileSequencer timeline and plays the
     * timeline as a whole, looping while repeat is set.
     */
    private static class SequencerThread extends PlayerThread {
        /**
         * Taken from entry index 3 of the voice_delay_values array. It is the pause, in
         * milliseconds, between repeated passes.
         */
        private final int repeatDelay;
        private final int playerId;
        /**
         * Stays true until play() is called, which releases the wait that follows onPrepare.
         */
        private boolean waiting = true;
        private WaveFileSequencer sequencer;
        private LoadedSound[] loadedSounds;

        /**
         * コンストラクタ
         *
         * @param context コンテキスト
         * @param sounds  サウンド
         * @param playerId プレイヤーID(一時ファイル名に使用)
         */
        private SequencerThread(Context context, SoundItem[] sounds, int playerId) {
            super(context, sounds);
            this.repeatDelay = context.getResources().getIntArray(R.array.voice_delay_values)[3];
            this.playerId = playerId;
        }

        /**
         * Each item's offset is its delayMs plus getVoiceDelay2. Example: delayMs 500 and a
         * setting of 200 give offsetMs 700. The items' delays already include the voice delay that
         * was added in the options.
         */
        private void buildSequence(LoadedSound[] loadedSounds) {
            int delay = AppPrefs.getVoiceDelay2(this.context);
            this.sequencer = new WaveFileSequencer();
            // usage was set through setUsage before the thread started, so the sequencer receives
            // the player's current usage.
            this.sequencer.setUsage(this.usage);
            for (LoadedSound loadedSound : loadedSounds) {
                WaveFileSequencer.SequenceItem item = new WaveFileSequencer.SequenceItem();
                item.offsetMs = loadedSound.delayMs + delay;
                item.source = new ByteStream(loadedSound.data);
                this.sequencer.addItem(item);
            }
        }

        @Override
        public synchronized void play() {
            this.waiting = false;
            this.notifyAll();
        }

        @Override
        public void run() {
            AppLog.debug("PlayerThreadV2", "start");
            try {
                // Loading runs on this thread, so the caller of playVoice is never blocked by it.
                this.loadedSounds = SoundLoader.loadSounds(context, this.sounds, this.playerId);
                buildSequence(this.loadedSounds);
                this.sequencer.prepare();
                // Once the sequencer is prepared, the raw arrays held by this class are dropped.
                // buildSequence cannot be run again on this thread after this point.
                for (LoadedSound loadedSound : this.loadedSounds) {
                    loadedSound.data = null;
                }

                // The lock is held from onPrepare until the wait begins, so a play() coming from
                // another thread cannot notify before the wait starts and be missed.
                synchronized (this) {
                    try {
                        this.listener.onPrepare(this);
                    } catch (Throwable ex) {
                        AppLog.warn("PlayerThreadV2", "ERROR at listener#onPrepare", ex);
                    }

                    // The loop guards against early wakeups and also ends when a stop is
                    // requested.
                    while (this.waiting && !this.stopRequested) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            AppLog.verbose("PlayerThreadV2", ex);
                        }
                    }
                }

                // A stop before play() ends the run without sound, and neither onEnd nor onError
                // is raised.
                if (!this.stopRequested) {
                    do {
                        this.sequencer.play();
                        // A pass runs at least once. The pause between passes can end early when
                        // the thread is notified, and clearing repeat through setRepeat ends the
                        // loop after the current pass.
                        if (this.repeat && !this.stopRequested) {
                            synchronized (this) {
                                try {
                                    this.wait(this.repeatDelay);
                                } catch (InterruptedException ex) {
                                    AppLog.verbose("PlayerThreadV2", ex);
                                }
                            }
                        }
                    } while (this.repeat && !this.stopRequested);

                    // Reached only when the loop ended because repeat was off, so onEnd follows a
                    // completed final pass.
                    if (!this.stopRequested) {
                        // 最後まで再生されて停止した
                        if (this.listener != null) {
                            try {
                                this.listener.onEnd();
                            } catch (Exception ex) {
                                AppLog.error("PlayerThreadV2", "ERROR at EventListener#onCompletion", ex);
                            }
                        }
                    }
                }

            } catch (Throwable ex) {
                // Any failure during loading, preparing or playing is reported through onError,
                // which the player passes on after clearing playing.
                AppLog.error("PlayerThreadV2", ex);
                if (this.listener != null) {
                    try {
                        this.listener.onError();
                    } catch (Throwable ex2) {
                        AppLog.error("PlayerThreadV2", "ERROR at EventListener#onError", ex2);
                    }
                }
            }
        }
    }

    /**
     * Creates and prepares one MediaPlayer per item before playing. It then starts the players one
     * after another, waiting for each to complete, and gives up on an item that takes too long.
     */
    private static class MediaPlayerThread extends PlayerThread implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        /**
         * Index i holds the player for sounds[i]. The array is null before run builds it and after
         * run takes it for release.
         */
        private MediaPlayer[] players;
        private final int repeatDelay;
        private boolean waiting = true;
        /**
         * Set by onCompletion under the lock and reset before each item, so a completion left over
         * from an earlier item or pass is never counted.
         */
        private boolean completed = false;

        /**
         * コンストラクタ
         *
         * @param context コンテキスト
         * @param sounds  サウンド
         */
        private MediaPlayerThread(Context context, SoundItem[] sounds) {
            super(context, sounds);
            // Same pause between passes as in the sequencer thread: entry index 3 of
            // voice_delay_values, in milliseconds.
            this.repeatDelay = context.getResources().getIntArray(R.array.voice_delay_values)[3];
        }

        /**
         * Builds an android.resource URI from the package name and the resource id, then prepares
         * the player synchronously. On failure the player is released and the exception is
         * rethrown for run to report. Listeners are attached only after prepare succeeds.
         */
        private MediaPlayer createMediaPlayer(int resourceId) throws IOException {
            MediaPlayer mediaPlayer = new MediaPlayer();

            // 設定値を利用形態(usage)として設定する。
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(this.usage).build();
            mediaPlayer.setAudioAttributes(audioAttrs);

            String path = "android.resource://" + this.context.getPackageName() + "/" + resourceId;
            Uri uri = Uri.parse(path);
            try {
                mediaPlayer.setDataSource(this.context, uri);

                mediaPlayer.prepare();
            } catch (IOException | RuntimeException ex) {
                mediaPlayer.release();
                throw ex;
            }
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            return mediaPlayer;
        }

        /**
         * Each item's delay is waited after the previous item has completed. Example: delays of 0,
         * 800 and 500 start item 0 at once, start item 1 800 ms after item 0 completes, and start
         * item 2 500 ms after item 1 completes.
         */
        private void playSounds() {
            for (int index = 0; index < this.sounds.length; index++) {
                this.completed = false;
                SoundItem resourceItem = this.sounds[index];
                MediaPlayer mediaPlayer = this.players[index];

                if (index > 0) {
                    AppLog.debug("PlayerThreadV1", "[" + index + "]onContinue");
                    if (this.listener != null) {
                        try {
                            this.listener.onContinue();
                        } catch (Exception ex) {
                            AppLog.error("PlayerThreadV1", "ERROR at EventListener#onContinue", ex);
                        }
                    }
                }

                if (resourceItem.delayMs > 0) {
                    AppLog.debug("PlayerThreadV1", "[" + index + "]delay = " + resourceItem.delayMs);
                    synchronized (this) {
                        try {
                            this.wait(resourceItem.delayMs);
                        } catch (InterruptedException ex) {
                            AppLog.verbose("PlayerThreadV1", ex);
                        }
                    }
                    AppLog.debug("PlayerThreadV1", "[" + index + "]end delay");
                }

                // Checked after the delay so that a stop during the pause starts no further item.
                if (this.stopRequested) {
                    break;
                }
                // start and the wait share the lock that onCompletion uses, so completed is read
                // consistently. A completion arriving before the wait leaves completed true, and
                // the loop then exits without waiting.
                synchronized (this) {
                    mediaPlayer.start();

                    long startTimeMs = System.currentTimeMillis();
                    while (!this.stopRequested && !this.completed) {
                        try {
                            // Waits in 10-second slices. Example: a completion after 3000 ms wakes
                            // the wait, the elapsed time of 3000 is not over 9900, and the loop
                            // exits. An item still playing when a slice ends has 10000 ms elapsed,
                            // which is over 9900, so the item is reported as an error.
                            this.wait(10000);
                            // タイムアウト時はエラーとして再生を中止する
                            if (System.currentTimeMillis() - startTimeMs > 9900) {
                                AppLog.warn("PlayerThreadV1", "[" + index + "]TIMEOUT!");
                                if (this.listener != null) {
                                    try {
                                        this.listener.onError();
                                    } catch (Exception ex) {
                                        AppLog.error("PlayerThreadV1", "ERROR at EventListener#onError", ex);
                                    }
                                }
                                // Setting the flag here also ends the repeat loop in run and skips
                                // onEnd, while the players are still released afterwards.
                                this.stopRequested = true;
                                break;
                            }
                            AppLog.debug("PlayerThreadV1", "[" + index + "]end or continue waiting");
                        } catch (InterruptedException ex1) {
                            AppLog.verbose("PlayerThreadV1", ex1);
                        }
                    }
                    AppLog.debug("PlayerThreadV1", "[" + index + "]complete");
                }
                if (this.stopRequested) {
                    break;
                }
            }
        }

        @Override
        public synchronized void play() {
            this.waiting = false;
            this.notifyAll();
        }

        /**
         * A completion is ignored once a stop has been requested; the wait loop has already been
         * told to end.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (!this.stopRequested) {
                // 再生完了を待機中のスレッドに通知する
                synchronized (this) {
                    this.completed = true;
                    this.notifyAll();
                }
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AppLog.debug("PlayerThreadV1", "onError: start");
            // The error is reported only once. Setting stopRequested and notifying wakes the
            // waiting loop in playSounds, which then ends the item loop and the repeat loop.
            if (!this.stopRequested) {
                if (this.listener != null) {
                    try {
                        this.listener.onError();
                    } catch (Exception ex) {
                        AppLog.error("PlayerThreadV1", "ERROR at EventListener#onError", ex);
                    }
                }
                synchronized (this) {
                    this.stopRequested = true;
                    this.notifyAll();
                }
            }
            // true: onCompletionを発生させない
            return true;
        }

        @Override
        public void run() {
            AppLog.debug("PlayerThreadV1", "start");
            try {
                // The cast requires every item to be a ResourceItem. Any other type throws
                // ClassCastException, which the catch below reports through onError.
                this.players = new MediaPlayer[this.sounds.length];
                for (int index = 0; index < this.sounds.length; index++) {
                    ResourceItem sound = (ResourceItem) this.sounds[index];
                    MediaPlayer mp = createMediaPlayer(sound.resourceId);
                    this.players[index] = mp;
                }
                // Same handshake as in the sequencer thread: onPrepare runs under the lock, and
                // ThreadListener calls play() inside it, so waiting is already false when the loop
                // checks it.
                synchronized (this) {
                    try {
                        this.listener.onPrepare(this);
                    } catch (Throwable ex) {
                        AppLog.error("PlayerThreadV1", "ERROR at listener#onPrepare", ex);
                    }

                    while (this.waiting && !this.stopRequested) {
                        try {
                            this.wait();
                        } catch (InterruptedException ex) {
                            AppLog.verbose("PlayerThreadV1", ex);
                        }
                    }
                }

                if (!this.stopRequested) {
                    do {
                        playSounds();
                        if (this.repeat && !this.stopRequested) {
                            synchronized (this) {
                                try {
                                    this.wait(this.repeatDelay);
                                } catch (InterruptedException ex) {
                                    AppLog.verbose("PlayerThreadV1", ex);
                                }
                            }
                        }
                    } while (this.repeat && !this.stopRequested);
                }

                // The array is detached before onEnd so that the catch block cannot release the
                // same players a second time.
                MediaPlayer[] clearPlayers = this.players;
                this.players = null;

                // The listener hears onEnd before the players are released, which happens at least
                // 250 ms later.
                if (!this.stopRequested) {
                    // 最後まで再生されて停止した
                    AppLog.debug("PlayerThreadV1", "onCompletion");
                    if (this.listener != null) {
                        try {
                            this.listener.onEnd();
                        } catch (Exception ex) {
                            AppLog.error("PlayerThreadV1", "ERROR at EventListener#onCompletion", ex);
                        }
                    }
                    synchronized (this) {
                        try {
                            this.wait(250);
                        } catch (InterruptedException ex) {
                            AppLog.verbose("PlayerThreadV1", ex);
                        }
                    }
                }

                // Each release is attempted separately, so one failure does not keep the remaining
                // players from being released.
                if (clearPlayers != null) {
                    for (MediaPlayer mp : clearPlayers) {
                        try {
                            mp.release();
                        } catch (Exception ex) {
                            AppLog.verbose("PlayerThreadV1", "Failed to mp.release", ex);
                        }
                    }
                }
                AppLog.debug("PlayerThreadV1", "player is released");

            } catch (Throwable ex) {
                // As in SequencerThread, a failure is reported through onError, so the player
                // clears playing and its listener learns of the error.
                AppLog.error("PlayerThreadV1", ex);
                // Entries that were not yet created are null when creation fails part way through,
                // so only existing players are released.
                if (this.players != null) {
                    for (MediaPlayer mp : this.players) {
                        if (mp != null) {
                            mp.release();
                        }
                    }
                }
                if (this.listener != null) {
                    try {
                        this.listener.onError();
                    } catch (Throwable ex2) {
                        AppLog.error("PlayerThreadV1", "ERROR at EventListener#onError", ex2);
                    }
                }
            }
            AppLog.debug("PlayerThreadV1", "end");
        }
    }


    /**
     * 24時間制表示用の音声オプション
     */
    private static class TwentyFourHourOptions extends VoiceOptions {
        /**
         * Kept in the range 0 to 23 by subtracting 24. A negative value is not changed.
         */
        private final int hour;
        private final int minute;

        private TwentyFourHourOptions(Context context, int hour, int minute) {
            super(context);
            this.hour = toHour24(hour);
            this.minute = minute;
        }

        /**
         * 24時間表現の時に変換する
         *
         * @param hour 時
         * @return 変換後の値(0～23の範囲内)
         */
        private int toHour24(int hour) {
            int result = hour;
            // Example: 25 becomes 1, 48 becomes 0 and 23 stays 23.
            while (result > 23) {
                result -= 24;
            }
            return result;
        }

        /**
         * Example 13:00 gives hourNameIds[13] alone. 13:05 gives hourCodeIds[13], then
         * minuteNameIds[5]. 13:30 gives hourCodeIds[13], then minuteTextIds[3]. The first item
         * always has delay 0. minute is not range-checked, so 60 takes the minuteTextIds[6]
         * branch.
         */
        @Override
        public SoundItem[] getItems() {
            ArrayList<SoundItem> result = new ArrayList<SoundItem>(3);
            SoundItem lastItem;
            if (this.minute == 0) {
                // 時だけの場合
                lastItem = new ResourceItem(hourNameIds[this.hour], 0);
            } else if (this.minute < 10) {
                // 時の次に分数字1文字の場合
                result.add(new ResourceItem(hourCodeIds[this.hour], 0));
                lastItem = new ResourceItem(minuteNameIds[this.minute], itemDelay + voiceDelay + minuteDelay);
            } else if ((this.minute % 10) == 0) {
                // 時の次に分数字2文字の場合(10分、20分など)
                result.add(new ResourceItem(hourCodeIds[this.hour], 0));
                lastItem = new ResourceItem(minuteTextIds[this.minute / 10], itemDelay + voiceDelay + minuteDelay);
            } else {
                // 時の次に分数字3文字の場合(13分、24分など)
                result.add(new ResourceItem(hourCodeIds[this.hour], 0));
                // For 24 minutes this yields minuteCodeIds[2] for the tens and then
                // minuteNameIds[4]. The ones item's delay omits minuteDelay.
                result.add(new ResourceItem(minuteCodeIds[this.minute / 10], itemDelay + voiceDelay + minuteDelay));
                lastItem = new ResourceItem(minuteNameIds[this.minute % 10], itemDelay + voiceDelay);
            }
            result.add(lastItem);
            return result.toArray(new SoundItem[0]);
        }

        @Override
        public String getKey() {
            StringBuilder sb = new StringBuilder();
            sb.append("h=");
            sb.append(this.hour);
            sb.append(", m=");
            sb.append(this.minute);
            return sb.toString();
        }
    }

    /**
     * AM/PM表示用の音声オプション
     */
    private static class AmPmOptions extends VoiceOptions {
        /**
         * The resource ids of the two words that open every AM/PM announcement.
         */
        private final int amId = R.raw.am;
        private final int pmId = R.raw.pm;
        private final int amPm;
        private final int hour;
        private final int minute;

        private AmPmOptions(Context context, int amPm, int hour, int minute) {
            super(context);
            this.amPm = amPm;
            // Maps 12 to 0 and 23 to 11. Noon is therefore spoken as PM with hour index 0, and
            // midnight as AM with hour index 0.
            this.hour = toHour12(hour);
            this.minute = minute;
        }

        /**
         * 12時間表現の時に変換する
         *
         * @param hour 時
         * @return 変換後の値(0～11の範囲内)
         */
        private int toHour12(int hour) {
            int result = hour;
            while (result > 11) {
                result -= 12;
            }
            return result;
        }

        @Override
        public SoundItem[] getItems() {
            ArrayList<SoundItem> result = new ArrayList<SoundItem>(4);
            // The AM/PM item always comes first with no delay. The hour item therefore carries a
            // delay with amPmDelay, whereas in the other modes the first item has 0.
            result.add(new ResourceItem((this.amPm == 0) ? (this.amId) : (this.pmId), 0));
            SoundItem lastItem;
            if (this.minute == 0) {
                // 時だけの場合
                lastItem = new ResourceItem(hourNameIds[this.hour], itemDelay + voiceDelay + amPmDelay);
            } else if (this.minute < 10) {
                // 時の次に分数字1文字の場合
                result.add(new ResourceItem(hourCodeIds[this.hour], itemDelay + voiceDelay + amPmDelay));
                // Example 14:05 gives the PM item, then hourCodeIds[2] with itemDelay + voiceDelay
                // + amPmDelay, then minuteNameIds[5] with itemDelay + minuteDelay + voiceDelay.
                // With a prefix, playVoice shifts the AM/PM item, not the hour item.
                lastItem = new ResourceItem(minuteNameIds[this.minute], itemDelay + minuteDelay + voiceDelay);
            } else if ((this.minute % 10) == 0) {
                // 時の次に分数字2文字の場合(10分、20分など)
                result.add(new ResourceItem(hourCodeIds[this.hour], itemDelay + voiceDelay + amPmDelay));
                lastItem = new ResourceItem(minuteTextIds[this.minute / 10], itemDelay + voiceDelay + minuteDelay);
            } else {
                // 時の次に分数字3文字の場合(13分、24分など)
                result.add(new ResourceItem(hourCodeIds[this.hour], itemDelay + voiceDelay + amPmDelay));
                result.add(new ResourceItem(minuteCodeIds[this.minute / 10], itemDelay + voiceDelay + minuteDelay));
                lastItem = new ResourceItem(minuteNameIds[this.minute % 10], itemDelay + voiceDelay);
            }
            result.add(lastItem);
            return result.toArray(new SoundItem[0]);
        }

        @Override
        public String getKey() {
            StringBuilder sb = new StringBuilder();
            sb.append("amPm=");
            sb.append(this.amPm);
            sb.append("h=");
            sb.append(this.hour);
            sb.append(", m=");
            sb.append(this.minute);
            return sb.toString();
        }
    }
    /**
     * 12時間制表示用の音声オプション
     */
    private static class TwelveHourOptions extends VoiceOptions {
        /**
         * Kept in the range 1 to 12.
         */
        private final int hour;
        private final int minute;

        private TwelveHourOptions(Context context, int hour, int minute) {
            super(context);
            this.hour = toHour12(hour);
            this.minute = minute;
        }

        /**
         * 12時間表現の時に変換する
         *
         * @param hour 時
         * @return 変換後の値(1～12の範囲内)
         */
        private int toHour12(int hour) {
            // Example: 0 becomes 12, 13 becomes 1 and 24 becomes 12. The hour arrays are therefore
            // read at indexes 1 to 12 in this mode and never at 0.
            int result = hour;
            if (result == 0) {
                result = 12;
            } else {
                while (result > 12) {
                    result -= 12;
                }
            }
            return result;
        }
        @Override
        public SoundItem[] getItems() {
            ArrayList<SoundItem> result = new ArrayList<SoundItem>(3);
            SoundItem lastItem;
            if (this.minute == 0) {
                // 時だけの場合
                lastItem = new ResourceItem(hourNameIds[this.hour], 0);
            } else if (this.minute < 10) {
                // 時の次に分数字1文字の場合
                result.add(new ResourceItem(hourCodeIds[this.hour], 0));
                lastItem = new ResourceItem(minuteNameIds[this.minute], itemDelay + voiceDelay + minuteDelay);
            } else if ((this.minute % 10) == 0) {
                // 時の次に分数字2文字の場合(10分、20分など)
                result.add(new ResourceItem(hourCodeIds[this.hour], 0));
                lastItem = new ResourceItem(minuteTextIds[this.minute / 10], itemDelay + voiceDelay + minuteDelay);
            } else {
                // 時の次に分数字3文字の場合(13分、24分など)
                result.add(new ResourceItem(hourCodeIds[this.hour], 0));
                // For 24 minutes this yields minuteCodeIds[2] for the tens and then
                // minuteNameIds[4]. The ones item's delay omits minuteDelay.
                result.add(new ResourceItem(minuteCodeIds[this.minute / 10], itemDelay + voiceDelay + minuteDelay));
                lastItem = new ResourceItem(minuteNameIds[this.minute % 10], itemDelay + voiceDelay);
            }
            result.add(lastItem);
            return result.toArray(new SoundItem[0]);
        }
        @Override
        public String getKey() {
            StringBuilder sb = new StringBuilder();
            sb.append("h=");
            sb.append(this.hour);
            sb.append(", m=");
            sb.append(this.minute);
            return sb.toString();
        }
    }

}
