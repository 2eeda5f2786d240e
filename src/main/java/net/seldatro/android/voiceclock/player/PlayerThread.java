package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.media.AudioAttributes;

/**
 * 音声再生スレッド
 */
abstract class PlayerThread extends Thread {
    /**
     * イベントリスナー
     */
    protected Listener listener;
    /**
     * 音声出力の利用形態(AudioAttributesのusage)
     */
    protected int usage = AudioAttributes.USAGE_NOTIFICATION_EVENT;
    /**
     * 繰り返し再生するか
     */
    protected volatile boolean repeat = false;
    /**
     * コンテキスト
     */
    protected final Context context;
    /**
     * 音声項目
     */
    protected final SoundItem[] sounds;
    /**
     * 停止要求フラグ
     */
    protected boolean stopRequested = false;

    public PlayerThread(Context context, SoundItem[] sounds) {
        this.context = context;
        this.sounds = sounds;
    }

    /**
     * 再生停止を要求し、待機中のスレッドを起こす
     */
    public void requestStop() {
        // The flag is set before notifyAll, so a woken thread sees the stop request. Only threads
        // waiting on this instance's monitor are woken.
        stopRequested = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * 音声出力の利用形態設定
     *
     * @param usage AudioAttributesのusage
     */
    public void setUsage(int usage) {
        // The default is USAGE_NOTIFICATION_EVENT. The value is left unchecked and passes through
        // unchanged.
        this.usage = usage;
    }

    /**
     * イベントリスナー登録
     *
     * @param listener イベントリスナー({@code null}可)
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * 音声再生
     */
    public abstract void play();

    /**
     * 音声再生スレッドのイベントリスナー
     */
    public interface Listener {
        /**
         * エラー発生時(再生失敗・タイムアウトを含む)
         */
        void onError();

        /**
         * 再生スレッド開始時
         *
         * @param thread 再生用スレッドのインスタンス
         */
        void onPrepare(PlayerThread thread);
        /**
         * 次のサウンドの出力へ進む時
         */
        void onContinue();

        /**
         * 再生完了時
         */
        void onEnd();
    }
}
