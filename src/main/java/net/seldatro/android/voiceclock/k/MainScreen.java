/*
 * Main activity for this package: it gives a new ClassCatalog on each getServiceInfo call and
 * names ExportScreen and ImportScreen as its backup and restore screen classes.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.activity.BackupActivityBase;
import net.seldatro.android.voiceclock.activity.ImportActivityBase;
import net.seldatro.android.voiceclock.activity.MainActivity;
import net.seldatro.android.voiceclock.common.AlarmController;

public class MainScreen extends MainActivity {
    @Override
    public AlarmController.ComponentProvider getServiceInfo() {
        return new ClassCatalog();
    }

    @Override
    public Class<? extends BackupActivityBase> getBackupScreenClass() {
        return ExportScreen.class;
    }

    @Override
    public Class<? extends ImportActivityBase> getRestoreScreenClass() {
        return ImportScreen.class;
    }
}
