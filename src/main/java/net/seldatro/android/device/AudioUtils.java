/*
 * Reports whether the phone is effectively silent: it is silent when the ringer mode is silent or
 * the ring stream volume is zero, and also when the audio service is missing.
 */
package net.seldatro.android.device;

import android.content.Context;
import android.media.AudioManager;

/**
 * オーディオ機能に関するユーティリティ
 *
 */
public class AudioUtils {
	/**
	 * 現在の設定でサイレントモードか判定する。
	 * 
	 * @return trueならばサイレントモード
	 */
	public static boolean isSilent(Context context) {
		// Starts true, so a null service or any caught exception falls back to reporting silent.
		boolean result = true;
		try {
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (am != null) {
				// ベルモード、もしくはボリューム０かをチェック
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					if (am.getStreamVolume(AudioManager.STREAM_RING) != 0) {
						result = false;
					}
				}
			}
		} catch (Exception e) {
			;
		}
		return result;

	}
}
