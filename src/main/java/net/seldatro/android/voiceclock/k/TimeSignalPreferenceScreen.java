package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.TimeSignalPreferenceBase;

/**
 * Time signal settings screen; ClassCatalog returns it as the player stop class.
 */
public class TimeSignalPreferenceScreen extends TimeSignalPreferenceBase {
}
