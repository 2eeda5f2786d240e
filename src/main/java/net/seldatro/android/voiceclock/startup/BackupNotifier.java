/*
 * Tells the backup service that the settings changed, doing nothing on platforms older than FROYO.
 * The first call probes for BackupManager through BackupDataChangedTask and caches the outcome in
 * available, and every call after that notifies only when the cached value is true.
 */
package net.seldatro.android.voiceclock.startup;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Tells the backup service that the settings have changed.
 */
public class BackupNotifier {
    /** whether the backup service is available; null until checked. */
    private static Boolean available = null;

    /**
     * Notifies the backup service of changed settings when the platform supports it.
     */
    public static void dataChanged(final Context context) {
        // Below FROYO nothing is sent, which keeps the FROYO-only methods from running on older
        // platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // The annotated FROYO-only helpers are reached only through this version check.
            notifyBackup(context);
        }
    }

    /**
     * Whether the backup service is available.
     * @return true when available, false otherwise.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static boolean isBackupAvailable() {
        // The check runs once per process, and the cached true or false is reused after that.
        if (available == null) {
            try {
                // Throws when the BackupManager class cannot be loaded, which sends control to the
                // catch below.
                net.seldatro.android.voiceclock.common.BackupDataChangedTask.checkAvailable();
                available = Boolean.TRUE;
            } catch (final Throwable e) {
                // Any Throwable, including a missing class or method, marks the backup service
                // unavailable instead of failing dataChanged.
                available = Boolean.FALSE;
            }
        }
        // Both branches above set available, so the unboxing here never meets null.
        return available;
    }

    /**
     * Notifies the backup service when it is available.
     * @param context it required.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static  void notifyBackup(final Context context) {
        if (isBackupAvailable()) {
            // run() is called directly, so the task runs on the caller's thread.
            new net.seldatro.android.voiceclock.common.BackupDataChangedTask(context).run();
        }
    }
}
