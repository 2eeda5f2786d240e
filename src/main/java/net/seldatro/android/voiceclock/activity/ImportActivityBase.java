/*
 * Lists the backup files in the backup directory, newest first, and restores the one the user
 * picks after a confirmation dialog. onCreate brings back any file still awaiting confirmation and
 * asks the base class to show the list, and the base class calls showList once the storage
 * permission is held. A tap records selectedFile and opens dialog 103, and onDialogResult runs
 * executeRestore on OK. showList fills files and the adapter rows in the same order, so a list
 * position indexes both. After a successful load the alarm, time signal, backup service and
 * widgets are refreshed, and dialog 104 or 105 reports the outcome.
 */
package net.seldatro.android.voiceclock.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.dialog.action.ActionDialogBuilder;
import net.seldatro.android.dialog.message.MessageDialogBuilder;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.common.TimeSignalController;
import net.seldatro.android.voiceclock.common.prefs.BackupMetaData;
import net.seldatro.android.voiceclock.common.prefs.PreferenceFileConverter;
import net.seldatro.android.voiceclock.startup.BackupNotifier;

/**
 * 設定復元画面の Activity ベースクラス
 */
public abstract class ImportActivityBase extends StorageActivityBase implements ServiceInfoProvider {
    /**
     * 一覧に表示しているバックアップファイル
     */
    private final List<File> files = new ArrayList<>();
    /**
     * 復元の確認中のファイル
     */
    private File selectedFile = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.pref_title_restore);
        setContentView(R.layout.restore);

        // The file awaiting confirmation is kept across re-creation, so a dialog 103 result that
        // arrives after a rotation still finds the file to restore.
        if (savedInstanceState != null && savedInstanceState.getString("SelectedFile") != null) {
            selectedFile = new File(savedInstanceState.getString("SelectedFile"));
        }

        ((TextView) findViewById(R.id.directory)).setText(BackupActivityBase.getBackupDirectory().getAbsolutePath());

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                Map<String, String> row = (Map<String, String>) parent.getItemAtPosition(position);
                // position indexes files because showList adds each file and its row together; the
                // row supplies the formatted date that the confirmation message shows.
                confirmRestore(files.get(position), row.get("date"));
            }
        });

        showListIfPermitted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null is stored when no confirmation is pending, and onCreate then leaves selectedFile
        // null.
        outState.putString("SelectedFile", selectedFile != null ? selectedFile.getAbsolutePath() : null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug("Import", "onDialogResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        // 101/102 are the permission dialogs and 104 the success message: each ends the screen.
        // 103 asks whether to restore; 105 (the error message) leaves the list open.
        if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                executeRestore(selectedFile);
            }
            // Cleared on OK and on cancel alike, so a later dialog result cannot restore the same
            // file again.
            selectedFile = null;
        } else if (requestCode >= 101 && requestCode <= 104) {
            super.onDialogResult(requestCode, resultCode, data);
        }
    }

    /**
     * バックアップファイルを新しい順に一覧表示する
     */
    @Override
    protected void showList() {
        // Both lists are rebuilt from scratch, so calling showList again, as the permission grant
        // does, never duplicates entries.
        files.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable; the adapter then
        // gets no rows and the empty view shows.
        File[] found = BackupActivityBase.getBackupDirectory().listFiles();
        if (found != null) {
            // Names hold the time from year to second, so reverse name order is newest first.
            Arrays.sort(found, Collections.<File>reverseOrder());
            String prefix = getString(R.string.backup_file_prefix);
            // Locale.US keeps the formatted date independent of the device's language settings.
            SimpleDateFormat format = new SimpleDateFormat(getString(R.string.backup_date_format), Locale.US);
            for (File file : found) {
                if (!file.getName().startsWith(prefix) || !file.getName().endsWith(".json")) {
                    continue;
                }
                try {
                    BackupMetaData metaData = PreferenceFileConverter.read(file);
                    Map<String, String> row = new HashMap<>();
                    // The shown date comes from the timestamp inside the file's metadata, in epoch
                    // milliseconds, not from the file's modification time.
                    row.put("date", format.format(new Date(metaData.timestamp)));
                    row.put("memo", metaData.memo);
                    rows.add(row);
                    // The file is added only after its metadata was read and its row added, so
                    // files and rows stay the same length and order.
                    files.add(file);
                } catch (Exception e) {
                    // A file that cannot be read is not listed.
                    AppLog.debug("Import", "showList: skipped " + file.getName(), e);
                }
            }
        }

        ((ListView) findViewById(R.id.list)).setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"date", "memo"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    /**
     * 復元してよいかを確認する
     *
     * @param file 復元するファイル
     * @param date 表示する作成日時
     */
    private void confirmRestore(File file, String date) {
        // Stored before the dialog opens so that both onDialogResult and onSaveInstanceState can
        // reach it.
        selectedFile = file;
        new ActionDialogBuilder(this, 103)
                .setMessage(getString(R.string.restore_confirm).replace("#date#", date))
                .setPositiveButtonTitle(getString(android.R.string.ok))
                .setNegativeButtonTitle(getString(android.R.string.cancel)).show();
    }

    /**
     * 設定を復元し、時報・アラーム・ウィジェットを設定し直す
     *
     * @param file 復元するファイル
     */
    private void executeRestore(File file) {
        Context context = getApplicationContext();
        try {
            // If loading throws, dialog 105 shows the message and the method returns before
            // anything is rescheduled, so the list stays open.
            new PreferenceFileConverter(context).load(file);
        } catch (Exception e) {
            AppLog.error("Import", e);
            new MessageDialogBuilder(this, 105)
                    .setMessage(getString(R.string.restore_error).replace("#message#", String.valueOf(e.getMessage()))).show();
            return;
        }

        // These steps run only after the load succeeded, so the alarm, time signal and backup
        // notice work from the restored settings.
        AlarmController.ComponentProvider cp = getServiceInfo();
        AlarmController.updateNextAlarm(context, cp);
        TimeSignalController.setupNextTimeSignal(context, cp.getTimeSignalPreferenceClass());
        BackupNotifier.dataChanged(context);

        // The service redraws every widget with the restored widget settings.
        Intent intent = new Intent(IntentActions.actionName(context, "UpdateWidgets"));
        intent.putExtra("WidgetClass", 0);
        intent.setClass(context, cp.getServiceClass());
        context.startService(intent);

        // Request code 104 is forwarded to the base class, which closes the screen once the
        // message is dismissed.
        new MessageDialogBuilder(this, 104).setMessage(getString(R.string.restore_success)).show();
    }
}
