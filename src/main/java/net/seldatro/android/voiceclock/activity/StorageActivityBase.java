/*
 * Base for screens that list files from external storage and show the list only once
 * READ_EXTERNAL_STORAGE is granted. Subclasses call showListIfPermitted, which shows the list at
 * once or leaves it to the permission helper. A grant calls showList; a denial stores dialog 101
 * or 102 in pendingDialogId, and onResume shows that dialog. Whatever the user answers in either
 * dialog, onDialogResult closes the screen.
 */
package net.seldatro.android.voiceclock.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.device.AppSettings;
import net.seldatro.android.device.PermissionRequest;
import net.seldatro.android.dialog.BaseDialogFragment;
import net.seldatro.android.dialog.action.ActionDialogBuilder;
import net.seldatro.android.dialog.message.MessageDialogBuilder;
import net.seldatro.android.resources.R;

/**
 * 外部ストレージを読む権限を得てからファイルの一覧を表示する画面のベースクラス
 */
public abstract class StorageActivityBase extends AppCompatActivity implements BaseDialogFragment.DialogCallback {
    /**
     * 表示待ちの権限エラーダイアログのID（なければ 0）
     */
    private int pendingDialogId = 0;
    /**
     * 動的権限要求のヘルパ
     */
    private final PermissionRequest permissionHelper = new PermissionRequest(this,
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1) {
        @Override
        protected void onDenied(boolean neverAskAgain) {
            // Dialogs cannot be shown before onResume, so onResume shows this one.
            pendingDialogId = neverAskAgain ? 102 : 101;
        }

        @Override
        protected void onGranted() {
            showList();
        }
    };

    /**
     * ファイルの一覧を表示する
     */
    protected abstract void showList();

    /**
     * 権限があれば一覧を表示し、なければ権限を要求する
     */
    protected void showListIfPermitted() {
        // A true result means the permission is already held; on false the list waits for the
        // helper's onGranted or onDenied.
        if (permissionHelper.checkAndRequest()) {
            showList();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The permission helper only records a denial; its dialog is shown here.
        if (pendingDialogId == 101) {
            new MessageDialogBuilder(this, 101).setMessage(getString(R.string.file_browser_permission_denied_once)).show();
        } else if (pendingDialogId == 102) {
            new ActionDialogBuilder(this, 102)
                    .setMessage(getString(R.string.file_browser_permission_denied_permanently))
                    .setPositiveButtonTitle(getString(R.string.file_browser_open_app_settings))
                    .setNegativeButtonTitle(getString(android.R.string.ok)).show();
        }
        // Reset after every resume, so a recorded denial shows its dialog only once.
        pendingDialogId = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        // Results the helper does not claim go to the default handling.
        if (!permissionHelper.handleResult(requestCode, permissions, grantedResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        }
    }

    /**
     * 権限エラーのダイアログ (101, 102) の結果で画面を閉じる。102 は先にアプリの設定を開ける。
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            AppSettings.open(this);
        }
        // finish runs for every result, so dismissing or cancelling either dialog also closes the
        // screen.
        finish();
    }
}
