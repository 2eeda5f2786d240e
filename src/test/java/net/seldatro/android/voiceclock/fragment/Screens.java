/*
 * Static helpers that let the fragment tests drive the real UI: open launches MainScreen and taps
 * a menu entry, tap clicks a view, and the dialog helpers find the latest AlertDialog, click its
 * rows or buttons and read its text. Each step that can post work to the main looper idles it
 * afterwards, so callers can chain tap, pick and press without idling themselves. The helpers hold
 * no state. The latest dialog always comes from Robolectric's shadow record, so every helper acts
 * on whichever dialog was shown last.
 */
package net.seldatro.android.voiceclock.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.k.AlarmDetailsScreen;
import net.seldatro.android.voiceclock.k.MainScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the screens as a user does: taps on the main menu, rows and dialog buttons. */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs every task queued on the paused main looper, where click handlers post fragment
     * transactions and dialog shows.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainScreen and taps the main-menu entry of that id. */
    public static AppCompatActivity open(int entry) {
        AppCompatActivity activity = Robolectric.setupActivity(MainScreen.class);
        tap(activity, entry);
        return activity;
    }

    /** Starts the details screen of alarm 3. */
    public static ActivityController<AlarmDetailsScreen> alarm3() {
        // Alarm id 3 goes in the AlarmId extra. The looper is idled after setup so fragments added
        // during creation are attached before the caller looks for them.
        ActivityController<AlarmDetailsScreen> controller = Robolectric.buildActivity(AlarmDetailsScreen.class,
                new Intent().putExtra("AlarmId", 3)).setup();
        idle();
        return controller;
    }

    /** Taps the view of that id and returns the dialog shown last. */
    public static AlertDialog tap(Activity activity, int id) {
        // When the tap shows no dialog, the value returned is whatever dialog was shown earlier,
        // or null. Callers that only tap ignore it.
        activity.findViewById(id).performClick();
        return dialog();
    }

    public static AlertDialog dialog() {
        idle();
        // The cast throws ClassCastException if the latest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Taps an item of the shown list dialog. */
    public static AlertDialog pick(int item) {
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter with no convert
        // view. item is passed as both the position and the row id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        return dialog;
    }

    /** Picks an item of the shown list dialog and presses OK. */
    public static void choose(int item) {
        press(pick(item), DialogInterface.BUTTON_POSITIVE);
    }

    public static String message(AlertDialog dialog) {
        // Reads the platform message view of the dialog. A dialog without that view, such as a
        // plain list dialog, makes this throw NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses OK on the shown dialog and returns its message. */
    public static String answer() {
        AlertDialog dialog = dialog();
        String message = message(dialog);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String summary(View row) {
        return ((TextView) row.findViewById(R.id.preference_summary)).getText().toString();
    }

    public static String summary(Activity activity, int id) {
        return summary(activity.findViewById(id));
    }
}
