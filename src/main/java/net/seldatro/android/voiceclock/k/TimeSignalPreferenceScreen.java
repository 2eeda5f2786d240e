package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.TimeSignalPreferenceBase;
import net.seldatro.android.voiceclock.common.AlarmController;

/**
 * Time signal settings screen; ClassCatalog returns it as the time signal preference class.
 */
public class TimeSignalPreferenceScreen extends TimeSignalPreferenceBase {
    @Override
    public AlarmController.ComponentProvider getServiceInfo() {
        return new ClassCatalog();
    }
}
