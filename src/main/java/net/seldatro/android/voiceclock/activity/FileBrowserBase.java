/*
 * Lets the user browse folders under a root directory given in the Intent and pick a sound file,
 * returning its path and name as the activity result. showDirectory refills the entries list and
 * the on-screen labels in the same order. The click listener relies on that order to map each row
 * position back to its File. The current directory survives re-creation through the saved state,
 * and the first listing is started through showListIfPermitted from the base class.
 */
package net.seldatro.android.voiceclock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.seldatro.android.resources.R;

/**
 * アラーム音のファイルを選択する画面のベースクラス
 */
public class FileBrowserBase extends StorageActivityBase {
    /**
     * 選択できる音声ファイルの拡張子
     */
    private static final List<String> SOUND_EXTENSIONS = Arrays.asList(
            "mp3", "ogg", "oga", "wav", "m4a", "aac", "flac", "mid", "midi", "amr", "3gp", "opus");

    /**
     * これより上には移動しないルートディレクトリ
     */
    private File root;
    /**
     * 表示中のディレクトリ
     */
    private File current;
    /**
     * 一覧の各行のファイル
     */
    private final List<File> entries = new ArrayList<>();

    /**
     * 音声ファイルかどうかを拡張子で判定する
     *
     * @param file ファイル
     * @return 音声ファイルなら true
     */
    private static boolean isSoundFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 skips names that only start with a dot, such as ".mp3". Lowercasing with
        // Locale.US makes "Song.MP3" match "mp3".
        return file.isFile() && dot > 0 && SOUND_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.US));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra("Title"));
        setContentView(R.layout.file_browser);

        root = new File(getIntent().getStringExtra("RootDirectory"));
        // On re-creation, the directory saved in onSaveInstanceState is shown again instead of the
        // root.
        current = savedInstanceState != null ? new File(savedInstanceState.getString("CurrentDirectory")) : root;

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes entries directly, since the adapter labels were built in the
                // same order. Directories, including the ".." row, are opened; anything else is
                // returned as the result.
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showDirectory(file);
                } else {
                    selectFile(file);
                }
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

        outState.putString("CurrentDirectory", current.getAbsolutePath());
    }

    /**
     * 表示中のディレクトリを一覧表示する
     */
    @Override
    protected void showList() {
        showDirectory(current);
    }

    /**
     * ディレクトリの中のフォルダと音声ファイルを一覧表示する
     *
     * @param directory 表示するディレクトリ
     */
    private void showDirectory(File directory) {
        // Replacing current here means onSaveInstanceState and showList both use the directory
        // that was opened last.
        current = directory;
        entries.clear();
        List<String> labels = new ArrayList<>();

        // The parent row is offered only below the root, so browsing never leaves it.
        if (!current.equals(root)) {
            entries.add(current.getParentFile());
            labels.add("..");
        }

        // listFiles returns null when the directory cannot be read, which leaves at most the ".."
        // row.
        File[] files = current.listFiles();
        if (files != null) {
            // Sorting the Files orders them by path name within each group.
            Arrays.sort(files);
            // Folders come first, then the sound files.
            for (File file : files) {
                if (file.isDirectory()) {
                    entries.add(file);
                    labels.add(file.getName() + "/");
                }
            }
            for (File file : files) {
                if (isSoundFile(file)) {
                    entries.add(file);
                    labels.add(file.getName());
                }
            }
        }

        ((TextView) findViewById(R.id.directory)).setText(current.getAbsolutePath());
        ((ListView) findViewById(R.id.list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    }

    /**
     * 選択されたファイルを結果として返して終了する
     *
     * @param file 選択されたファイル
     */
    private void selectFile(File file) {
        // Returns RESULT_OK with the absolute path and the bare file name, then finish hands
        // control back to the caller.
        Intent result = new Intent();
        result.putExtra("SelectedPath", file.getAbsolutePath());
        result.putExtra("FileName", file.getName());
        // The file stays where it is, so the caller stores its path without moving it.
        result.putExtra("IsExternal", false);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
