package net.seldatro.android.voiceclock.startup;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

/**
 * Features starter
 */
public class FeatureStarter {
    /** this feature is available or not. */
    private static Boolean available = null;

    /**
     * Starts the feature when the platform supports it.
     */
    public static void start(final Context context) {
        // Below FROYO nothing starts, which keeps the FROYO-only methods from running on older
        // platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            startFeature(context);
        }
    }

    /**
     * Feature is available or not.
     * @return available to true. even if not available, to false.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static boolean isFeatureAvailable() {
        // The check runs once per process, and the cached true or false is reused after that.
        if (available == null) {
            try {
                net.seldatro.android.voiceclock.common.StartupTask.checkAvailable();
                available = Boolean.TRUE;
            } catch (final Throwable e) {
                // Any Throwable, including a missing class or method, marks the feature
                // unavailable instead of failing start.
                available = Boolean.FALSE;
            }
        }
        return available;
    }

    /**
     * it start the feature.
     * @param context it required.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static  void startFeature(final Context context) {
        if (isFeatureAvailable()) {
            // run() is called directly, so the task runs on the caller's thread.
            new net.seldatro.android.voiceclock.common.StartupTask(context).run();
        }
    }
}
