/*
 * Checks the settings export screen under Robolectric. With storage access granted, a Yes click
 * writes a JSON file into VoiceClockBackup on external storage. The file holds the typed memo plus
 * the alarms, general, app widget and time signal sections, and a success view replaces the setup
 * view. Without access, the tests feed the permission result back by hand between pause and
 * resume. A denial with a rationale shows a message and closes the screen, and an empty result
 * writes nothing.
 */
package net.seldatro.android.voiceclock.activity;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.k.ExportScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J9: the backup screen writes the settings as JSON, or tells that storage access was denied. */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both storage permissions, used to grant access up front and as the permission list of the
     * simulated request results.
     */
    private final String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void yesWritesJsonFileWithMemo() throws Exception {
        shadowOf(app).grantPermissions(storage);
        ExportScreen screen = Robolectric.setupActivity(ExportScreen.class);
        File directory = new File(Environment.getExternalStorageDirectory(), "VoiceClockBackup");
        assertEquals(directory.getAbsolutePath(), text(screen, R.id.directory));
        // Expects voiceclock_, then four digits, then five groups of an underscore and two digits,
        // then .json.
        assertTrue(text(screen, R.id.file_name).matches("voiceclock_\\d{4}(_\\d\\d){5}\\.json"));
        ((TextView) screen.findViewById(R.id.memo)).setText("before trip");
        screen.findViewById(R.id.yes).performClick();

        assertEquals("The settings were saved.", text(screen, R.id.result_message));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.result_success).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.setup).getVisibility());
        // Reads the file back by the name the screen displays, so the shown name and the written
        // name must match.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(directory, text(screen, R.id.file_name)).toPath()), StandardCharsets.UTF_8));
        assertEquals("before trip", json.getString("memo"));
        // Exactly 20 alarm entries are expected.
        assertEquals(20, json.getJSONArray("alarms").length());
        assertTrue(json.has("general") && json.has("app_widget") && json.has("time_signal"));
    }

    @Test
    public void deniedOnceShowsMessageThenCloses() {
        ActivityController<ExportScreen> controller = Robolectric.buildActivity(ExportScreen.class).setup();
        ExportScreen screen = controller.get();
        // Only the read permission reports that a rationale should be shown; this is the case
        // expected to end in a message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        screen.findViewById(R.id.yes).performClick();
        // Pausing and resuming around the result mimics the permission dialog covering the screen
        // and then returning to it; 1 is passed as the request code.
        controller.pause();
        screen.onRequestPermissionsResult(1, storage,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller.resume();
        assertEquals("Storage access is needed to save the settings.", answer());
        assertTrue(screen.isFinishing());
        // File.list() returns null when the directory does not exist, so this proves nothing was
        // created.
        assertNull(new File(Environment.getExternalStorageDirectory(), "VoiceClockBackup").list());
    }

    @Test
    public void interruptedRequestSavesNothing() {
        ActivityController<ExportScreen> controller = Robolectric.buildActivity(ExportScreen.class).setup();
        ExportScreen screen = controller.get();
        screen.findViewById(R.id.yes).performClick();
        controller.pause();
        // An empty grant array is how the platform reports a permission request that was cancelled
        // before an answer.
        screen.onRequestPermissionsResult(1, storage, new int[0]);
        controller.resume();
        assertNull(new File(Environment.getExternalStorageDirectory(), "VoiceClockBackup").list());
    }
}
