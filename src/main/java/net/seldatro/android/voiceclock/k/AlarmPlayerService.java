/*
 * Foreground alarm player for this package: one ClassCatalog is created per service and returned
 * on each call.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.common.AlarmController;

public class AlarmPlayerService extends net.seldatro.android.voiceclock.common.AlarmPlayerService {
    final ClassCatalog componentProvider = new ClassCatalog();

    @Override
    protected AlarmController.ComponentProvider getAlarmComponents() {
        return this.componentProvider;
    }
}
