package net.seldatro.android.device;

import android.support.v7.app.AppCompatActivity;

/**
 * 実行時パーミッションの取得をサポートします。
 *
 */
public abstract class PermissionRequest {
	private AppCompatActivity activity = null;
	private String permissions[] = null;
	private int requestCode;
	private boolean requested = false;
	
	/**
	 * パーミッションが許可されなかった際に呼び出されます。
	 * @param neverAskAgain 理由表示が不要な場合は true
	 */
	abstract protected void onDenied(boolean neverAskAgain);
	
	/**
	 * パーミッションが許可された際に呼び出されます。
	 */
	abstract protected void onGranted();
	
	/**
	 * 実行時パーミッション取得をサポートするオブジェクトを構築します。
	 * @param activity　アクティビティ
	 * @param permissions 取得を要求するパーミッション
	 * @param requestCode 取得要求の識別コード
	 */
	public PermissionRequest(AppCompatActivity activity, String[] permissions, int requestCode) {
		this.activity = activity;
		this.permissions = permissions;
		this.requestCode = requestCode;
	}
	
	/**
	 * パーミッションを確認し、取得されていない場合は取得を要求します。
	 * @return trueの場合はパーミッションが許可された状態です。
	 */
	public boolean checkAndRequest() {
		if (PermissionUtils.checkPermissions(this.activity, this.permissions)) {
			return true;
		}
		else {
			// The flag sends only one request until handleResult sees the matching code. Repeated
			// calls meanwhile return false without asking again.
			if (!this.requested) {
				this.requested = true;
				PermissionUtils.requestPermissions(this.activity, this.requestCode, this.permissions);
			}
			return false;
		}
	}
	

	/**
	 * アクティビティのonRequestPermissionsResultイベントを引数とともに処理します。
	 * @param requestCode requestCode
	 * @param permissions permissions
	 * @param grantResults grantResults
	 * @return 処理した場合はtrue
	 * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, String[], int[])
	 */
	public boolean handleResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with another request code are left for other handlers. The argument passed to
		// onDenied is the negation of shouldShowRationale.
		if (requestCode == this.requestCode) {
			// An empty grantResults array (an interrupted request) counts as denied.
			if (PermissionUtils.allGranted(grantResults)) {
				this.onGranted();
			}
			else {
				this.onDenied(!PermissionUtils.shouldShowRationale(this.activity, this.permissions));
			}
			// The flag is cleared on either outcome, so the next checkAndRequest may ask again.
			this.requested = false;
			return true;
		}
		else {
			return false;
		}
	}
}
