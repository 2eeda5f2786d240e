/*
 * Abstract base for voice sets that build the sequence of sounds played to announce a time. The
 * constructor reads three pause lengths from a resource integer array and fills tables of raw
 * sound resource IDs for hours and minutes. Subclasses turn these into SoundItem arrays through
 * getItems and identify themselves through getKey. voiceDelay is supplied separately after
 * construction.
 */
package net.seldatro.android.voiceclock.player;

import android.content.Context;

import net.seldatro.android.resources.R;

/**
 * 音声ファイル定義クラス
 */
abstract class VoiceOptions {
    /**
     * 音声案内ディレイ(単位: ミリ秒)
     */
    int voiceDelay;
    /**
     * 2番目以降のサウンドの前の遅延(単位: ミリ秒)
     */
    final int itemDelay;
    /**
     * 午前/午後の後の遅延(単位: ミリ秒)
     */
    final int amPmDelay;
    /**
     * 分の前の遅延(単位: ミリ秒)
     */
    final int minuteDelay;
    /**
     * 時の名前音声
     */
    final int[] hourNameIds;
    /**
     * 時を表す音声
     */
    final int[] hourCodeIds;
    /**
     * 分の読み上げ
     */
    final int[] minuteTextIds;
    /**
     * 分の名前音声
     */
    final int[] minuteCodeIds;
    /**
     * 分を表す音声
     */
    final int[] minuteNameIds;

    VoiceOptions(Context context) {
        // The array needs at least three entries in fixed order: index 0 item delay, 1 am/pm
        // delay, 2 minute delay. A shorter array throws ArrayIndexOutOfBoundsException here.
        int[] delays = context.getResources().getIntArray(R.array.voice_delay_values);
        this.itemDelay = delays[0];
        this.amPmDelay = delays[1];
        this.minuteDelay = delays[2];

        // Both hour tables have 24 entries and are indexed directly by hour of day, 0 through 23.
        this.hourNameIds = new int[]{
                R.raw.hn0, R.raw.hn1, R.raw.hn2, R.raw.hn3, R.raw.hn4, R.raw.hn5, R.raw.hn6, R.raw.hn7,
                R.raw.hn8, R.raw.hn9, R.raw.hn10, R.raw.hn11, R.raw.hn12, R.raw.hn13, R.raw.hn14,
                R.raw.hn15, R.raw.hn16, R.raw.hn17, R.raw.hn18, R.raw.hn19, R.raw.hn20, R.raw.hn21,
                R.raw.hn22, R.raw.hn23
        };
        this.hourCodeIds = new int[]{
                R.raw.hc0, R.raw.hc1, R.raw.hc2, R.raw.hc3, R.raw.hc4, R.raw.hc5, R.raw.hc6, R.raw.hc7,
                R.raw.hc8, R.raw.hc9, R.raw.hc10, R.raw.hc11, R.raw.hc12, R.raw.hc13, R.raw.hc14,
                R.raw.hc15, R.raw.hc16, R.raw.hc17, R.raw.hc18, R.raw.hc19, R.raw.hc20, R.raw.hc21,
                R.raw.hc22, R.raw.hc23
        };
        // Index 0 of each minute table holds 0, which is no valid resource ID. Only indices 1–5
        // here and 1–9 in minuteNameIds refer to sounds.
        this.minuteTextIds = new int[]{
                0, R.raw.mt1, R.raw.mt2, R.raw.mt3, R.raw.mt4, R.raw.mt5
        };
        this.minuteCodeIds = new int[]{
                0, R.raw.mc1, R.raw.mc2, R.raw.mc3, R.raw.mc4, R.raw.mc5
        };
        this.minuteNameIds = new int[]{
                0, R.raw.mn1, R.raw.mn2, R.raw.mn3, R.raw.mn4, R.raw.mn5, R.raw.mn6, R.raw.mn7,
                R.raw.mn8, R.raw.mn9
        };
    }

    /**
     * voiceDelay is the only field that is not final. It is set after construction, so getItems
     * must not be called before setVoiceDelay.
     */
    void setVoiceDelay(int voiceDelay) {
        this.voiceDelay = voiceDelay;
    }

    /**
     * 再生するサウンド項目を取得する
     *
     * @return サウンド
     */
    abstract SoundItem[] getItems();

    /**
     * キー名
     *
     * @return キー名
     */
    abstract String getKey();
}
