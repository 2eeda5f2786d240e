package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.ImportActivityBase;
import net.seldatro.android.voiceclock.common.AlarmController;

/**
 * Import screen; MainScreen hands this class out as its restore screen class.
 */
public class ImportScreen extends ImportActivityBase {
    @Override
    public AlarmController.ComponentProvider getServiceInfo() {
        return new ClassCatalog();
    }
}
