/*
 * Decides whether the current start is the first since the device booted or since the app was
 * installed or updated. It compares the global boot count and the package's last update time with
 * the values saved at the previous positive check.
 */
package net.seldatro.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * プロセス起動時の初期化が必要かどうかを判定します。
 */
public class StartupChecker {

    private static final String PREFS_NAME = "StartupChecker";

    private static final String KEY_BOOT_COUNT = "bootCount";

    private static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";

    /**
     * 端末の起動後、またはアプリのインストール・更新後の最初の起動である場合に true を返します。
     * 判定に用いた状態はプリファレンスに保存します。
     */
    public static boolean shouldInitialize(Context context) {
        // BOOT_COUNT rises with each device boot; 0 is used when the setting is absent, and it
        // then matches a stored 0 on every later check.
        int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
        long lastUpdateTime = 0;
        try {
            // lastUpdateTime changes on every install and update of the app.
            lastUpdateTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure lastUpdateTime stays 0 and is compared and stored like a real value.
            AppLog.error("StartupChecker", e);
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // contains() separates a first run from a stored boot count of 0. Both values must match,
        // e.g. saved (5, T) and current (5, T) return false, while (6, T) after a reboot returns
        // true.
        if (prefs.contains(KEY_BOOT_COUNT)
                && prefs.getInt(KEY_BOOT_COUNT, 0) == bootCount
                && prefs.getLong(KEY_LAST_UPDATE_TIME, 0) == lastUpdateTime) {
            return false;
        }
        // apply() writes to disk asynchronously, but a second call in the same process already
        // sees the new values through the in-memory preferences.
        prefs.edit()
                .putInt(KEY_BOOT_COUNT, bootCount)
                .putLong(KEY_LAST_UPDATE_TIME, lastUpdateTime)
                .apply();
        return true;
    }
}
