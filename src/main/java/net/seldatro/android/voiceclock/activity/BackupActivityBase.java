/*
 * Lets the user save the app's preferences, with a memo, to a timestamped .json file in a folder
 * on external storage, and then shows the result. The screen moves through BackupState. The yes
 * button stores the memo and checks storage permissions through BackupPermissionRequest. If the
 * permissions are already held, the backup runs at once. Otherwise the helper only records START
 * or an error state, and onResume acts on it by running the backup or showing a dialog.
 * executeBackup fills metaData, creates the folder, saves through PreferenceFileConverter, asks
 * the media scanner to index the result and shows success or the error. state and metaData survive
 * recreation through the saved Bundle.
 */
package net.seldatro.android.voiceclock.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.AppSettings;
import net.seldatro.android.device.ViewUtil;
import net.seldatro.android.dialog.BaseDialogFragment;
import net.seldatro.android.dialog.action.ActionDialogBuilder;
import net.seldatro.android.dialog.message.MessageDialogBuilder;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.prefs.BackupMetaData;
import net.seldatro.android.voiceclock.common.prefs.PreferenceFileConverter;

/**
 * 設定バックアップ画面の Activity ベースクラス
 */
public abstract class BackupActivityBase extends AppCompatActivity implements BaseDialogFragment.DialogCallback {
    /**
     * バックアップ画面の状態
     */
    private enum BackupState {
        /** 入力画面表示中 */
        SETUP,
        /** パーミッション要求中 */
        REQUEST_PERMISSION,
        /** パーミッションエラー（再チャレンジ可能） */
        PERMISSION_ERROR_ONCE,
        /** パーミッションエラー（アプリ設定にてパーミッションを付与する必要あり） */
        PERMISSION_ERROR_PERMANENTLY,
        /** 処理開始可能 */
        START,
        /** 処理中 */
        EXECUTING,
        /** 処理成功 */
        RESULT_SUCCESS,
        /** 処理失敗 */
        RESULT_ERROR
    }

    /**
     * 現在のバックアップ状態
     */
    private BackupState state;
    /**
     * メモのView
     */
    private TextView memoView = null;
    /**
     * バックアップファイル用の情報
     */
    private BackupMetaData metaData = null;
    /**
     * 動的権限要求のヘルパ
     */
    private BackupPermissionRequest permissionHelper = new BackupPermissionRequest();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug("Export", "onDialogResult: requestCode = " + requestCode);

        // Only the two permission dialogs close the screen. Id 101 (denied once) just finishes. Id
        // 102 (denied permanently) first calls AppSettings.open when the result is RESULT_OK. Any
        // other id returns without finishing.
        switch (requestCode) {
            case 101: {
                break;
            }

            case 102: {
                if (resultCode == Activity.RESULT_OK) {
                    AppSettings.open(this);
                }
                break;
            }

            default:
                return;
        }

        finish();
    }

    /**
     * 外部ストレージ書込み用のパーミッションを確認し、取得済みならバックアップを開始する。
     * 未取得なら、ダイアログを表示する。
     */
    private void startCheckingPermission() {
        AppLog.debug("Export", "startCheckingPermission: start");

        // メモを取得する
        metaData.memo = memoView.getText().toString();

        // While the request is pending, the state is REQUEST_PERMISSION, which onResume's switch
        // leaves alone.
        state = BackupState.REQUEST_PERMISSION;

        // The soft keyboard is hidden, using the memo field's window token, before any permission
        // dialog appears.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(memoView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // true means all permissions are already held. Otherwise the result reaches the helper's
        // onGranted or onDenied, which only set the state, and onResume then acts on it.
        if (permissionHelper.checkAndRequest()) {

            // 権限があるので、このままバックアップ処理を実行する。
            AppLog.debug("Export", "startCheckingPermission: Already granted");
            state = BackupState.EXECUTING;
            executeBackup();
        }
    }

    /**
     * バックアップを実行する
     */
    private void executeBackup() {
        AppLog.debug("Export", "executeBackup: start");

        // The timestamp is taken once here. createFileName and formatBackupDate both read
        // metaData.timestamp, so the file name, the shown date and the saved data use the same
        // instant.
        metaData.version = 1;
        metaData.timestamp = System.currentTimeMillis();

        // ディレクトリを確保する
        File directory = getBackupDirectory();

        try {
            // mkdirs is called only when the path is missing or is not a directory. If mkdirs
            // returns false, for example because the path exists as a plain file, the IOException
            // goes to the catch below.
            if ((!directory.exists() || !directory.isDirectory()) && !directory.mkdirs()) {

                throw new IOException("Directory failure");
            }

            // This must follow the timestamp assignment because the name is built from it. Hour
            // 14, minute 5 and second 9 end the name in _14_05_09.json after the resource prefix.
            File backupFile = getBackupFile();
            new PreferenceFileConverter(getApplicationContext()).save(backupFile, metaData);

            // AndroidのMediaStorageデータベースを更新する
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{
                            directory.getAbsolutePath(),
                            backupFile.getAbsolutePath()},
                    null, null);

            AppLog.debug("Export", "executeBackup: success");

            state = BackupState.RESULT_SUCCESS;

            // setupViews runs after the state change, so the result panel is shown in place of the
            // input panel.
            setupViews();

            // 結果を表示する
            TextView resultMessage = (TextView) findViewById(R.id.result_message);
            resultMessage.setText(R.string.backup_success);

        } catch (Exception e) {

            AppLog.error("Export", e);

            state = BackupState.RESULT_ERROR;

            // The error text replaces #message# with e.getMessage(); String.valueOf turns a null
            // message into the text "null".
            setupViews();

            // 結果を表示する
            String message = getString(R.string.backup_error).replace("#message#", String.valueOf(e.getMessage()));
            TextView resultMessage = (TextView) findViewById(R.id.result_message);
            resultMessage.setText(message);
        }

    }

    /**
     * バックアップ先のディレクトリを取得する
     *
     * @return バックアップ先のディレクトリ
     */
    static File getBackupDirectory() {
        // Package-private and static, so other classes in this package can reach the same folder
        // without an instance.
        return new File(Environment.getExternalStorageDirectory(), "VoiceClockBackup");
    }

    /**
     * バックアップ先のファイルを取得する
     *
     * @return バックアップ先のファイル
     */
    private File getBackupFile() {
        String fileName = createFileName();
        File directory = getBackupDirectory();
        return new File(directory, fileName);
    }

    /**
     * バックアップファイル名を生成する
     *
     * @return バックアップファイル名
     */
    private String createFileName() {
        Date date = new Date();
        date.setTime(metaData.timestamp);
        // Locale.US keeps the digits in the name ASCII whatever the device locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);

        return getString(R.string.backup_file_prefix) + format.format(date) + ".json";
    }

    /**
     * バックアップ日時のテキストを生成する
     *
     * @return テキスト
     */
    private String formatBackupDate() {
        Date date = new Date();
        date.setTime(metaData.timestamp);
        // The pattern comes from a string resource, while Locale.US fixes the digits and any month
        // or day names to English.
        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.backup_date_format), Locale.US);
        return format.format(date);
    }

    /**
     * テキストなどのViewにデータを設定する
     */
    private void setupViews() {
        AppLog.debug("Export", "setupViews: start");

        View setupView, resultView, resultSuccessView;
        setupView = findViewById(R.id.setup);
        resultView = findViewById(R.id.result);
        resultSuccessView = findViewById(R.id.result_success);

        // Panels depend only on state: setup for SETUP, result for either result state, and
        // result_success only for RESULT_SUCCESS. Every other state, such as REQUEST_PERMISSION,
        // passes false for all three.
        ViewUtil.setVisible(setupView, state == BackupState.SETUP);
        ViewUtil.setVisible(resultView, state == BackupState.RESULT_SUCCESS || state == BackupState.RESULT_ERROR);
        ViewUtil.setVisible(resultSuccessView, state == BackupState.RESULT_SUCCESS);

        TextView memo = (TextView) findViewById(R.id.memo);
        // The memo is written back from metaData, which restores the typed text after recreation
        // because onPause copies it there.
        memo.setText(metaData.memo);

        TextView directory = (TextView) findViewById(R.id.directory);
        directory.setText(getBackupDirectory().getAbsolutePath());

        TextView fileName = (TextView) findViewById(R.id.file_name);
        fileName.setText(createFileName());

        TextView date = (TextView) findViewById(R.id.date);
        date.setText(formatBackupDate());
    }

    /**
     * 必要な権限の一覧を返す
     *
     * @return 必要な権限を表す文字列の配列
     */
    private static String[] getRequiredPermissions() {
        String[] permissions;
        // READ_EXTERNAL_STORAGE is requested only from JELLY_BEAN on, the API level that
        // introduced that permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return permissions;
    }

    /**
     * 動的権限を取得するためのヘルパクラス
     */
    private class BackupPermissionRequest extends net.seldatro.android.device.PermissionRequest {

        /**
         * コンストラクタ
         */
        private BackupPermissionRequest() {
            // getRequiredPermissions is static, so it can run here while the outer instance is
            // still being constructed as a field initializer. Request code 1 is passed to the base
            // helper with the list.
            super(BackupActivityBase.this, getRequiredPermissions(), 1);
        }

        /**
         * 必要な動的権限が付与されなかった場合に呼び出される
         * @param neverAskAgain 次回以降表示しない（パーミッションが付与される見込みなし）
         */
        @Override
        protected void onDenied(boolean neverAskAgain) {
            // neverAskAgain selects the permanent error, whose dialog offers the app settings,
            // over the one-time error.
            state = neverAskAgain ?
                    BackupState.PERMISSION_ERROR_PERMANENTLY : BackupState.PERMISSION_ERROR_ONCE;
        }

        /**
         * 必要な動的権限が全て付与された状態で呼び出される
         */
        @Override
        protected void onGranted() {
            state = BackupState.START;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        AppLog.debug("Export", "onRequestPermissionsResult: requestCode = " + requestCode);

        // Results the helper does not claim go to the default handling.
        if (!permissionHelper.handleResult(requestCode, permissions, grantedResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを設定する
        setTitle(R.string.pref_title_backup);

        setContentView(R.layout.backup);

        // On first creation, the screen starts in SETUP with an empty memo. After recreation,
        // state and metaData come from onSaveInstanceState, so a pending permission result can
        // still act on them in onResume.
        if (savedInstanceState == null) {
            // 初期状態を設定する

            state = BackupState.SETUP;

            metaData = new BackupMetaData();
            metaData.version = 1;
            metaData.memo = "";

        } else {
            state = (BackupState) savedInstanceState.getSerializable("State");
            metaData = savedInstanceState.getParcelable("MetaData");
        }

        // The same R.id.memo view is read here for input and filled by setupViews from metaData.
        memoView = (TextView)findViewById(R.id.memo);

        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCheckingPermission();
            }
        });

        // The no button on the setup panel and the close button on the result panel both just
        // finish the screen.
        View.OnClickListener onCancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.no).setOnClickListener(onCancelClickListener);

        findViewById(R.id.close).setOnClickListener(onCancelClickListener);

        setupViews();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("State", state);
        outState.putParcelable("MetaData", metaData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Copying the memo on pause keeps the typed text in metaData, which onSaveInstanceState
        // then stores.
        metaData.memo = memoView.getText().toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        AppLog.debug("Export", "onResume: start");
        super.onResume();

        // This acts on the state left by the permission helper: error states show their dialog
        // once (the state then returns to REQUEST_PERMISSION), and START runs the backup.
        switch (state) {
            case PERMISSION_ERROR_ONCE: {
                new MessageDialogBuilder(this, 101).setMessage(getString(R.string.backup_permission_denied_once)).show();
                // Switching back to REQUEST_PERMISSION keeps the dialog from showing again on the
                // next resume. The screen finishes when the user closes the dialog, through
                // onDialogResult.
                state = BackupState.REQUEST_PERMISSION;
                break;
            }
            case PERMISSION_ERROR_PERMANENTLY: {
                new ActionDialogBuilder(BackupActivityBase.this, 102)
                        .setMessage(getString(R.string.backup_permission_denied_permanently))
                        .setPositiveButtonTitle(getString(R.string.file_browser_open_app_settings))
                        .setNegativeButtonTitle(getString(android.R.string.ok)).show();
                // Same reset as the one-time error, so the settings dialog also appears only once.
                state = BackupState.REQUEST_PERMISSION;
                break;
            }
            case START: {
                // 権限が付与されたので、バックアップを実行する
                state = BackupState.EXECUTING;
                executeBackup();
                break;
            }
            default:
                break;
        }
    }
}
