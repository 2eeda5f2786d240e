/*
 * Maps screen state to an int: 1 when on, -1 when off, and 0 when the reflective API is
 * unavailable or the query throws, in which case the error is logged.
 */
package net.seldatro.android.device;

import android.content.Context;

/**
 * 画面のON/OFF状態の取得をサポートします。
 *
 */
public class ScreenStateUtils {
	/**
     * 画面のON/OFF状態を取得します。
     * 
     * @param context 例えばアクティビティ
     * @return　0=不明 -1=画面OFF 1=画面ON
     */
    public static int getScreenState(Context context) {
		int result = 0;
		if (ScreenPowerUtils.isScreenOnSupported()) {
			try {
				result = ScreenPowerUtils.isScreenOn(context) ? 1 : -1;
			} catch (Exception e) {
				AppLog.error("ScreenState", e);
			}
		}
		return result;
    }
}
