/*
 * Opens the alarm details screen and the quiet-hours screen, taps preference rows, and works the
 * dialogs they open. It then checks what lands in the default SharedPreferences under each row's
 * key and in the row's summary. Alarm keys come from per-alarm format strings filled with the id 3
 * through AppPrefs.getStringWithId. The file also covers a choice result that arrives after the
 * activity is recreated, and a PeriodEditor that is handed results directly.
 */
package net.seldatro.android.preference.controller;

import static net.seldatro.android.preference.view.PreferenceViewTest.openSuppressionScreen;
import static net.seldatro.android.preference.view.PreferenceViewTest.prefs;
import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import net.seldatro.android.device.TimePickerUtils;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;
import net.seldatro.android.voiceclock.k.AlarmDetailsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The editors open their dialog on a tap and save what it returns under the row's key. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceEditorTest {
    private static String key(Activity activity, int format) {
        // Fills the format string with the id 3, the alarm these tests edit.
        return AppPrefs.getStringWithId(activity, format, 3);
    }

    @Test
    public void alarmDialogsSaveUnderTheAlarmKeys() {
        AppCompatActivity screen = alarm3().get();

        AlertDialog label = tap(screen, R.id.name);
        ((EditText) label.findViewById(R.id.dialog_input_text)).setText("Wake up");
        press(label, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wake up", prefs(screen).getString(key(screen, R.string.pref_key_alarm_label_format), null));
        assertEquals("Wake up", summary(screen, R.id.name));

        AlertDialog time = tap(screen, R.id.time);
        // A single-time dialog: the end picker of the time layout is hidden.
        assertEquals(View.GONE, time.findViewById(R.id.preference_time_end).getVisibility());
        TimePickerUtils.setTime((TimePicker) time.findViewById(R.id.preference_time_start), 6, 45);
        press(time, DialogInterface.BUTTON_POSITIVE);
        // The time is stored as zero-padded 24-hour "HH:mm" text, while the summary shows the
        // twelve-hour form.
        assertEquals("06:45", prefs(screen).getString(key(screen, R.string.pref_key_alarm_time_format), null));
        assertEquals("6:45 AM", summary(screen, R.id.time));

        tap(screen, R.id.repeat_type);
        // Picks row 1 of the open choice dialog; the row's index is stored as an int.
        choose(1);
        assertEquals(1, prefs(screen).getInt(key(screen, R.string.pref_key_alarm_repeat_type_format), 0));

        // The number dialog takes its range from the row's XML.
        AlertDialog snooze = tap(screen, R.id.snooze_max_times);
        NumberPicker picker = snooze.findViewById(R.id.dialog_number_picker);
        // Displayed values start at the XML minimum of 1, the stored default shows as 5, and the
        // last index stands for 15.
        assertEquals("1", picker.getDisplayedValues()[picker.getMinValue()]);
        assertEquals("5", picker.getDisplayedValues()[picker.getValue()]);
        picker.setValue(picker.getMaxValue());
        press(snooze, DialogInterface.BUTTON_POSITIVE);
        assertEquals(15, prefs(screen).getInt(key(screen, R.string.pref_key_alarm_snooze_max_times_format), 0));
    }

    @Test
    public void choiceMadeAfterRecreationIsSaved() {
        ActivityController<AlarmDetailsScreen> controller = alarm3();
        tap(controller.get(), R.id.ring_type);
        // Recreating the activity while the choice dialog is open checks that the result still
        // reaches the new screen's editor.
        controller.recreate();
        idle();
        choose(0);
        assertEquals(0, prefs(controller.get()).getInt(key(controller.get(), R.string.pref_key_alarm_ring_type_format), 1));
        // Ring type 0 disables the ring duration row.
        assertFalse(controller.get().findViewById(R.id.ring_duration).isEnabled());
    }

    @Test
    public void periodDialogStartsAtStoredPeriodAndOtherResultsAreLeftAlone() {
        AppCompatActivity activity = openSuppressionScreen("2", "22:00-06:30");
        AlertDialog dialog = tap(activity, R.id.time1);
        assertEquals(22, TimePickerUtils.getHour((TimePicker) dialog.findViewById(R.id.preference_time_start)));
        assertEquals(30, TimePickerUtils.getMinute((TimePicker) dialog.findViewById(R.id.preference_time_end)));
        TimePickerUtils.setTime((TimePicker) dialog.findViewById(R.id.preference_time_end), 7, 0);
        // The negative button drops the edit from 06:30 to 07:00, so the stored period is left as
        // it was.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("22:00-06:30", prefs(activity).getString("suppression_0_time", null));

        // A result for another request code is not taken; without a tap there is no key to save under.
        PeriodEditor editor = new PeriodEditor(null, prefs(activity), 1);
        // The editor is built with no activity and request code 1, so it takes only results for
        // code 1.
        Intent data = new Intent().putExtra("times", new String[]{"01:00", "02:00"});
        assertFalse(editor.onActivityResult(2, Activity.RESULT_OK, data));
        // Code 1 is taken, but with no row tapped the editor has no key and writes nothing.
        assertTrue(editor.onActivityResult(1, Activity.RESULT_OK, data));
        assertFalse(prefs(activity).getAll().containsValue("01:00-02:00"));
    }
}
