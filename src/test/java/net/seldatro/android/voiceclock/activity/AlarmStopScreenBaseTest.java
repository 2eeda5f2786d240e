/*
 * Drives the alarm stop screen under Robolectric. The main test saves one alarm named Wake as
 * alarm 0 and launches the screen with an Alarm action. It then checks the button text and the
 * command sent to the controller service after a tap and after a drop. Finally, a later
 * AlarmIsStopped intent must show a message and finish the screen. A second test launches each
 * action with no alarm id and expects the screen to close.
 */
package net.seldatro.android.voiceclock.activity;

import static org.junit.Assert.assertArrayEquals;
import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.widget.Button;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.common.prefs.AlarmPref.NextAlarmTime;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.k.AlarmStopScreen;
import net.seldatro.android.voiceclock.k.ControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

import java.time.Duration;

/** J12: the stop screen snoozes on a tap, stops on a drop, then tells and closes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmStopScreenBaseTest {
    /**
     * Robolectric's application; every intent, preference write and service start in these tests
     * goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a package-scoped action intent carrying alarm id 0 as an int array, the same shape
     * lastCommand() checks on the way out.
     */
    private Intent action(String name) {
        return new Intent(app.getPackageName() + ".action." + name).putExtra("AlarmId", new int[]{0});
    }

    /** The last command sent to the controller service. */
    private String lastCommand() {
        // Drains the queue of started services and keeps the last one. Each call consumes what it
        // reads, so a second call sees only commands sent after the first.
        Intent last = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            last = i;
        }
        assertEquals(ControllerService.class.getName(), last.getComponent().getClassName());
        assertArrayEquals(new int[]{0}, last.getIntArrayExtra("AlarmId"));
        // Cuts off the package name plus the 8 characters of ".action.", so for a package p the
        // action p.action.StopAlarm yields StopAlarm.
        return last.getAction().substring(app.getPackageName().length() + 8);
    }

    @Test
    public void tapSnoozesDropStopsThenMessageCloses() {
        NextAlarmTime alarm = new NextAlarmTime();
        alarm.label = "Wake";
        alarm.snoozeEnabled = true;
        AppPrefs.saveAlarmItem(app, alarm);
        // Alarm 0 is the id the launch intent carries.
        AppPrefs.setAlarmState(app, 0, 1);
        ActivityController<AlarmStopScreen> controller = Robolectric.buildActivity(AlarmStopScreen.class, action("Alarm")).setup();
        AlarmStopScreen screen = controller.get();
        Button button = screen.findViewById(R.id.drop_area);
        assertEquals("Wake\nTap to snooze, or drag the icon here to stop", button.getText().toString());

        button.performClick();
        assertEquals("StopAlarm", lastCommand());

        button.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENTERED).build());
        assertEquals("Wake\nRelease to stop", button.getText().toString());
        button.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        // The drop's command appears only after the main looper runs its posted work, hence the
        // 100 ms idle before reading it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("StopSnooze", lastCommand());

        // Delivered through onNewIntent to the screen that is already running.
        controller.newIntent(action("AlarmIsStopped"));
        assertEquals("Wake: the alarm and its snooze have stopped.", answer());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closesItselfWhenNoAlarmRings() {
        // These intents carry no AlarmId extra; after a 1 ms idle the screen must be finishing for
        // each action.
        for (String name : new String[]{"Alarm", "AlarmIsInSnooze", "AlarmIsStopped"}) {
            AlarmStopScreen screen = Robolectric.buildActivity(AlarmStopScreen.class,
                    new Intent(app.getPackageName() + ".action." + name)).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertTrue(name, screen.isFinishing());
        }
    }
}
