/*
 * Drives the file browser activity over a small tree under external storage and checks that it
 * lists only folders and sound files, steps into a folder and back up through "..", and returns
 * the tapped file in its result intent. The helpers read each list row as its adapter item's text
 * and click a row by that text, so every tap is preceded by an assertion on the current listing. A
 * second test denies the storage permission and expects the screen to send the user to the app
 * settings and close.
 */
package net.seldatro.android.voiceclock.activity;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.k.FileBrowserScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** J11: the sound file browser goes down and up under its root and returns the chosen file. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserBaseTest {
    /**
     * The root path and the title go in as intent extras, and setup() runs the activity through
     * create, start and resume, so the first listing is already built when this returns.
     */
    private FileBrowserScreen open(File root) {
        return Robolectric.buildActivity(FileBrowserScreen.class, new Intent()
                .putExtra("RootDirectory", root.getAbsolutePath()).putExtra("Title", "Sound")).setup().get();
    }

    private static List<String> rows(Activity browser) {
        ListView list = browser.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // Folders appear with a trailing "/" and the parent entry as "..", as the assertions below
        // expect, so rows are compared as plain strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    private static void tap(Activity browser, String row) {
        ListView list = browser.findViewById(R.id.list);
        // The position is looked up by label on the listing as it stands now, because each
        // navigation rebuilds the rows and shifts positions.
        shadowOf(list).performItemClick(rows(browser).indexOf(row));
    }

    @Test
    public void browsesUnderRootAndReturnsChosenFile() throws Exception {
        // The permission is granted before the activity starts, so the browser lists files instead
        // of asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        File music = new File(root, "Music");
        // Each fixture step is asserted so that a failure to create the tree shows up here, not as
        // a confusing listing mismatch later.
        assertTrue(music.mkdirs());
        assertTrue(new File(music, "bell.OGG").createNewFile());
        assertTrue(new File(music, "notes.txt").createNewFile());
        // With notes.txt filtered out and the upper-case OGG extension kept, extension matching
        // must ignore case.
        assertTrue(new File(root, "a.mp3").createNewFile());

        FileBrowserScreen browser = open(root);
        assertEquals("Sound", browser.getTitle());
        // The root has no ".." row, so the browser never climbs above the directory it was given.
        assertEquals(List.of("Music/", "a.mp3"), rows(browser));
        tap(browser, "Music/");
        assertEquals(List.of("..", "bell.OGG"), rows(browser));
        // Inside a folder, the directory label shows that folder's absolute path.
        assertEquals(music.getAbsolutePath(), text(browser, R.id.directory));
        tap(browser, "..");
        assertEquals(List.of("Music/", "a.mp3"), rows(browser));

        // The browser enters Music again so that the file is chosen from inside a subfolder.
        tap(browser, "Music/");
        tap(browser, "bell.OGG");
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(new File(music, "bell.OGG").getAbsolutePath(), result.getStringExtra("SelectedPath"));
        assertEquals("bell.OGG", result.getStringExtra("FileName"));
        // The default passed is true, so reading false proves the browser set this extra itself.
        assertFalse(result.getBooleanExtra("IsExternal", true));
    }

    @Test
    public void deniedForGoodOffersAppSettingsAndCloses() {
        // The activity is left paused, as it would be under the system permission dialog, so the
        // result below is delivered before it resumes.
        ActivityController<FileBrowserScreen> controller = Robolectric.buildActivity(FileBrowserScreen.class,
                new Intent().putExtra("RootDirectory", Environment.getExternalStorageDirectory().getAbsolutePath()))
                .setup().pause();
        FileBrowserScreen browser = controller.get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        // The result reports a denial for the storage permission under request code 1.
        browser.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Resuming after the denial is what makes the browser react, so the checks only follow
        // this call.
        controller.resume();
        assertTrue(answer().startsWith("Storage access"));
        // The next started activity must be the system screen for this app's details, where access
        // can be granted by hand.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(browser).getNextStartedActivity().getAction());
        assertTrue(browser.isFinishing());
    }
}
