package net.seldatro.android.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;

/**
 * 実行時パーミッションの取得をサポートします。
 *
 */
class PermissionUtils {
	/**
	 * パーミッションを要求します。
	 * @param activity 要求を呼び出すアクティビティ
	 * @param requestCode 識別コード
	 * @param permissions 要求するパーミッション
	 */
	static void requestPermissions(AppCompatActivity activity, int requestCode, String[] permissions) {
		activity.requestPermissions(permissions, requestCode);
	}
	
	/**
	 * 指定したパーミッションが全て有効か確認します。
	 * @param context コンテキスト（基本的にアクティビティを指定できます）
	 * @param permissions 確認対象のパーミッション配列
	 * @return trueの場合は指定した全てのパーミッションが有効です。
	 */
	static boolean checkPermissions(Context context, String[] permissions) {
		boolean result = true;
		AppLog.debug("PermissionUtils", "Android Version >= 6.0");
		// The loop stops at the first denied permission. An empty array returns true.
		// Context.checkSelfPermission requires API level 23 or later.
		for (String permission : permissions) {
			boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
			if (!granted) {
				result = false;
				AppLog.debug("PermissionUtils", "Permission = " + permission + " granted = NO");
				break;
			}
			else {
				AppLog.debug("PermissionUtils", "Permission = " + permission + " granted = YES");
			}
		}
		return result;
	}
	
	/**
	 * パーミッションの理由表示が必要か確認します。
	 * 
	 * このメソッドは、前回の実行時にパーミッションの要求を拒否した場合は true を返し、それ以外の場合は
	 * false を返します（ユーザーがこの許可リクエストに対してチェックボックスも選択し [今後は確認しない] という設定にした場合、
	 * またはデバイス ポリシーによりこの許可が付与されていない場合）。
	 * 
	 * @param activity 要求を呼び出すアクティビティ
	 * @param permissions 要求したパーミッション
	 * @return 理由表示の必要がある場合は true
	 */
	static boolean shouldShowRationale(AppCompatActivity activity, String[] permissions) {
		for (String permission : permissions) {
			if (activity.shouldShowRequestPermissionRationale(permission)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * grantResultsが全て OK (PackageManager.PERMISSION_GRANTED)であるかを確認します。
	 * @param grantResults grantResults
	 * @return grantResults が全て PackageManager.PERMISSION_GRANTED の場合は true
	 */
	static boolean allGranted(int[] grantResults) {
		// An empty array means the request was interrupted, so it returns false.
		boolean result = grantResults.length > 0;
		for (int value : grantResults) {
			if (value != PackageManager.PERMISSION_GRANTED) {
				result = false;
				break;
			}
		}
		return result;
	}
	

	
}
