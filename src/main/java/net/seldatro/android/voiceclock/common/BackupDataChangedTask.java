/*
 * Wraps BackupManager.dataChanged in a Runnable, and checkAvailable loads the BackupManager class
 * by name, throwing ClassNotFoundException where it cannot be found.
 */
package net.seldatro.android.voiceclock.common;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * 設定の変更をバックアップサービスへ通知するタスク
 */
public class BackupDataChangedTask implements Runnable {
    private final Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public BackupDataChangedTask(Context context) {
        this.context = context;
    }

    /**
     * BackupManager が使えるか調べる。使えない場合は例外を投げる。
     */
    public static void checkAvailable() throws ClassNotFoundException {
        Class.forName("android.app.backup.BackupManager");
    }

    /**
     * 設定が変更されたことをバックアップサービスへ通知する。
     */
    @Override
    public void run() {
        // A new BackupManager bound to the stored context is created on every run.
        new BackupManager(this.context).dataChanged();
    }
}
