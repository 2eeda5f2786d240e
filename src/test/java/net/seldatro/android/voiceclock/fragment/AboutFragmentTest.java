/*
 * Opens the about and how-to-use screens through the Screens helpers and checks the texts they
 * fill in. For about, the test checks the character credit, the visible pcl block with no "#" left
 * in its text, and a library link that starts an ACTION_VIEW intent with the URL from the string
 * resources; for how-to-use, the first child of the fragment's root view must begin with the usage
 * text.
 */
package net.seldatro.android.voiceclock.fragment;

import static net.seldatro.android.voiceclock.fragment.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.seldatro.android.voiceclock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: about and how-to-use show their texts; about's links open the browser. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    @Test
    public void aboutFillsTextsAndOpensLinks() {
        AppCompatActivity activity = open(R.id.about);
        assertEquals("About", activity.getTitle());
        assertEquals("Character \"VoiceClock\" © the VoiceClock authors", text(activity, R.id.character_copyright));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pcl).getVisibility());
        // The shown text must carry no "#" characters.
        assertFalse(text(activity, R.id.pcl_text).contains("#"));

        tap(activity, R.id.j_ogg_web);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL is compared with the string resource, not a literal, so changing the link needs
        // no test change.
        assertEquals(activity.getString(R.string.about_library_j_ogg_url), view.getDataString());
    }

    @Test
    public void howToUseShowsItsText() {
        AppCompatActivity activity = open(R.id.usage);
        assertEquals("How to use", activity.getTitle());
        // content_frame holds the fragment being shown; its root is a ViewGroup whose first child
        // is the usage TextView.
        View content = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertTrue(((TextView) ((ViewGroup) content).getChildAt(0)).getText().toString()
                .startsWith("Hear the time"));
    }
}
