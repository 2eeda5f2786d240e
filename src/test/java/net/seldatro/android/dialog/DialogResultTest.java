/*
 * Shows each dialog builder from a fragment or from an activity hosted under Robolectric, works
 * the dialog, and checks which host gets the result and which extras it carries. Dialogs built on
 * the fragment report through its onActivityResult and never reach the activity. Dialogs built on
 * the activity report to its DialogCallback. Both hosts record each result as a "requestCode
 * resultCode" string and keep the last data Intent, so one assertion covers the whole order of
 * results.
 */
package net.seldatro.android.dialog;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import net.seldatro.android.dialog.action.ActionDialogBuilder;
import net.seldatro.android.dialog.message.MessageDialogBuilder;
import net.seldatro.android.res.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogResultTest {

    /** Records every result as "requestCode resultCode" plus the data. */
    public static class HostActivity extends AppCompatActivity implements BaseDialogFragment.DialogCallback {
        final List<String> results = new ArrayList<>();
        Intent data;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that AppCompat views and the dialogs
            // inflate with it.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The frame takes android.R.id.custom so that setUp can add the fragment into it by
            // that id.
            frame.setId(android.R.id.custom);
            setContentView(frame);
        }

        @Override
        public void onDialogResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + " " + resultCode);
            this.data = data;
        }
    }

    public static class HostFragment extends Fragment {
        final List<String> results = new ArrayList<>();
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + " " + resultCode);
            this.data = data;
        }
    }

    private HostActivity activity;
    private HostFragment fragment;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(HostActivity.class);
        fragment = new HostFragment();
        // commitNow attaches the fragment at once, so each test can use it as a dialog target
        // right away.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
    }

    @Test
    public void singleChoiceReturnsTappedRowToFragmentWithBigRequestCode() {
        // A request code far beyond 16 bits must still reach the fragment unchanged.
        new SingleChoiceDialog.Builder(fragment, 1073741923).setTitle("Interval")
                .setItems(new String[]{"a", "b", "c"}).setSelectedIndex(0).setTag("key").show();
        AlertDialog dialog = dialog();
        // Taps row 2 without a view; the positive button then returns that index as
        // DialogBase.which.
        dialog.getListView().performItemClick(null, 2, 2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("1073741923 " + Activity.RESULT_OK), fragment.results);
        assertEquals(2, fragment.data.getIntExtra("DialogBase.which", -1));
        assertEquals("key", fragment.data.getStringExtra("DialogBase.tag"));
        // The activity sees nothing, because a result aimed at the fragment skips its callback.
        assertEquals(List.of(), activity.results);
    }

    @Test
    public void multiChoiceReturnsCheckedListAndCancelReportsCanceled() {
        new MultiChoiceDialog.Builder(fragment, 4).setTitle("Days")
                .setItems(new String[]{"Sun", "Mon"}).setCheckedList(new boolean[]{true, false}).setTag("days").show();
        AlertDialog dialog = dialog();
        // Tapping both rows toggles them: Sun goes from checked to unchecked and Mon from
        // unchecked to checked, which gives {false, true}.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(1), 1, 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new boolean[]{false, true}, fragment.data.getBooleanArrayExtra("checkedList"));

        // Integer.MAX_VALUE as the request code; a cancel reports RESULT_CANCELED instead of OK.
        new MessageDialog.Builder(fragment, Integer.MAX_VALUE).setMessage("Bad value").show();
        dialog().cancel();
        // The results are read only after idle has run the pending main-looper work.
        idle();
        assertEquals(List.of("4 " + Activity.RESULT_OK, Integer.MAX_VALUE + " " + Activity.RESULT_CANCELED),
                fragment.results);
    }

    @Test
    public void numberPickerReturnsValueOfNegativeRange() {
        new NumberPickerDialog.Builder(fragment, 5).setTitle("Delay")
                .setMinValue(-200).setMaxValue(200).setValue(500).show();
        AlertDialog dialog = dialog();
        NumberPicker picker = dialog.findViewById(R.id.dialog_number_picker);
        // A stored value beyond the range starts at the maximum.
        assertEquals("200", picker.getDisplayedValues()[picker.getValue()]);
        // The picker's value is an index into its displayed values, so index 150 over a range
        // starting at -200 gives -200 + 150 = -50.
        picker.setValue(150);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-50, fragment.data.getIntExtra("inputValue", 0));
    }

    @Test
    public void textInputReturnsNumberOnlyForNumericText() {
        // With a numeric input type the stored value 30 fills the field as text.
        new TextInputDialog.Builder(fragment, 1073741924).setTitle("Minutes")
                .setValue(30).setUnit("min").setInputType(InputType.TYPE_CLASS_NUMBER).show();
        AlertDialog dialog = dialog();
        EditText text = dialog.findViewById(R.id.dialog_input_text);
        assertEquals("30", text.getText().toString());
        // The spaces around the number are dropped before parsing, so " 45 " gives 45.
        text.setText(" 45 ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(45, fragment.data.getIntExtra("inputValue", 0));

        // The text "x" is no number, so the result carries only inputText.
        new TextInputDialog.Builder(fragment, 1073741924).setTitle("Minutes").setValue(30).show();
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_text)).setText("x");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(fragment.data.hasExtra("inputValue"));
        assertEquals("x", fragment.data.getStringExtra("inputText"));
    }

    @Test
    public void activityDialogsReportToDialogCallback() {
        // The activity's dialog is added under its tag, which findFragmentByTag finds below.
        new MessageDialogBuilder(activity, 1).setMessage("Stopped").setTag("tagDialogStopped").show();
        dialog();
        assertEquals("tagDialogStopped",
                activity.getSupportFragmentManager().findFragmentByTag("tagDialogStopped").getTag());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The tag comes back in the DialogBase.tag extra.
        assertEquals("tagDialogStopped", activity.data.getStringExtra("DialogBase.tag"));

        // Custom titles replace the button labels; the negative button reports RESULT_CANCELED,
        // the same as a cancel.
        new ActionDialogBuilder(activity, 102).setMessage("Denied")
                .setPositiveButtonTitle("Settings").setNegativeButtonTitle("OK").show();
        AlertDialog dialog = dialog();
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // No titles and no tag this time; a cancel also reports RESULT_CANCELED.
        new ActionDialogBuilder(activity, 102).setMessage("Denied").show();
        dialog().cancel();
        idle();

        assertEquals(List.of("1 " + Activity.RESULT_OK, "102 " + Activity.RESULT_CANCELED,
                "102 " + Activity.RESULT_CANCELED), activity.results);
        // The last result came from the untagged action dialog, so its tag extra is null.
        assertNull(activity.data.getStringExtra("DialogBase.tag"));
        assertEquals(List.of(), fragment.results);
    }
}
