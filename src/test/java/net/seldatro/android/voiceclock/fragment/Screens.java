package net.seldatro.android.voiceclock.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import net.seldatro.android.voiceclock.R;
import net.seldatro.android.voiceclock.k.MainScreen;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the screens as a user does: taps on the main menu, rows and dialog buttons. */
final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainScreen and taps the main-menu entry of that id. */
    static AppCompatActivity open(int entry) {
        AppCompatActivity activity = Robolectric.setupActivity(MainScreen.class);
        tap(activity, entry);
        return activity;
    }

    static void tap(AppCompatActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Taps an item of the shown list dialog. */
    static AlertDialog pick(int item) {
        AlertDialog dialog = dialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        return dialog;
    }

    /** Picks an item of the shown list dialog and presses OK. */
    static void choose(int item) {
        press(pick(item), DialogInterface.BUTTON_POSITIVE);
    }

    static String summary(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.preference_summary)).getText().toString();
    }
}
