/*
 * Creates a partial wake lock with the given tag and returns it unacquired, or returns null when
 * the power service is unavailable, so callers must check for null.
 */
package net.seldatro.android.device;

import android.content.Context;
import android.os.PowerManager;

/**
 * WakeLock関連機能
 */
class WakeLockUtils {
	/**
	 * ウェイクロックオブジェクトを作成する。
	 */
	static PowerManager.WakeLock createWakeLock(Context context, String tag) {
		PowerManager.WakeLock wakeLock = null;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		}
		return wakeLock;
	}

}
