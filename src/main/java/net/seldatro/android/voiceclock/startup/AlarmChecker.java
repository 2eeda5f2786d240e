/*
 * Decides whether the time signal or an alarm may sound, allowing it only while the phone is idle.
 */
package net.seldatro.android.voiceclock.startup;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 時報やアラームを鳴らしてよいかを調べるクラス
 */
public final class AlarmChecker {

    /**
     * 時報を鳴らしてよいか(通話中でないか)を調べる。
     *
     * @param context Context
     * @return 通話中でなければ true
     */
    public static boolean canPlayTimeSignal(Context context) {
        return isCallIdle(context);
    }

    /**
     * アラーム音を鳴らしてよいか(通話中でないか)を調べる。
     *
     * @param context Context
     * @return 通話中でなければ true
     */
    public static boolean canPlayAlarm(Context context) {
        return isCallIdle(context);
    }

    /**
     * Both public checks share this test, so they always give the same answer.
     */
    private static boolean isCallIdle(Context context) {
        // Ringing and off-hook both count as a call, as in the player services.
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }
}
