/*
 * Opens the system's application details screen for the calling app, identified by a package URI
 * built from the context's package name.
 */
package net.seldatro.android.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * システムのアプリ設定画面を扱います。
 */
public class AppSettings {

    /** このアプリの詳細設定画面を開きます。 */
    public static void open(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }
}
