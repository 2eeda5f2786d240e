/*
 * Base for playable sound items, holding the wait before each.
 */
package net.seldatro.android.voiceclock.player;

/**
 * 再生するサウンド項目
 */
abstract class SoundItem {
    /**
     * 前のサウンドの終了から再生開始までの待ち時間(ミリ秒)
     */
    int delayMs;

    SoundItem(int delayMs) {
        this.delayMs = delayMs;
    }
}
