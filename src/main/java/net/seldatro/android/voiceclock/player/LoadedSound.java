/*
 * Holds one sound's WAV bytes and its wait in milliseconds after the previous sound ends.
 */
package net.seldatro.android.voiceclock.player;

/**
 * 読み込み済みのサウンドデータ
 */
class LoadedSound {
    /**
     * WAV形式のサウンドデータ
     */
    byte[] data;
    /**
     * 前のサウンドの終了から再生開始までの待ち時間(ミリ秒)
     */
    final int delayMs;

    LoadedSound(byte[] data, int delayMs) {
        this.data = data;
        this.delayMs = delayMs;
    }
}
