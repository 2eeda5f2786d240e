/*
 * Launches the app's main screen once after each install or update and records that it did.
 * isStartupPending compares the recorded package update time with the current one, and startup
 * opens the launch activity and stores the current time, so the next check returns false until the
 * app is updated again.
 */
package net.seldatro.android.voiceclock.startup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import net.seldatro.android.device.AppLog;

/**
 * アプリのインストール・更新後の初回起動を行うクラス
 */
public final class StartupHelper {

    /**
     * Private preferences file holding only the startup record.
     */
    private static final String PREFS_NAME = "StartupHelper";

    /**
     * Stores the package's lastUpdateTime at which startup last ran.
     */
    private static final String KEY_STARTED_UPDATE_TIME = "startedUpdateTime";

    /**
     * アプリのインストール・更新後、まだ初回起動を行っていない場合に true を返す。
     *
     * @param context Context
     * @return 初回起動が必要な場合 true
     */
    public static boolean isStartupPending(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Pending when nothing is recorded or the times differ; for example, a recorded 100
        // against a current 200 after an update returns true.
        return !prefs.contains(KEY_STARTED_UPDATE_TIME)
                || prefs.getLong(KEY_STARTED_UPDATE_TIME, 0) != getLastUpdateTime(context);
    }

    /**
     * アプリの画面を開いて初回起動を行い、そのことを記録する。メインスレッドで呼び出すこと。
     *
     * @param context Context
     */
    public static void startup(Context context) {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Started from a service context, so the activity needs its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The record is written after the activity start, and apply saves it asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_STARTED_UPDATE_TIME, getLastUpdateTime(context))
                .apply();
    }

    private static long getLastUpdateTime(Context context) {
        try {
            // lastUpdateTime changes on every install and update of the app.
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("StartupHelper", e);
            // 0 is returned when the package info is missing, so a recorded 0 then counts as
            // already started.
            return 0;
        }
    }
}
