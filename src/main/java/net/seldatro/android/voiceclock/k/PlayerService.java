/*
 * Player service of this package; it keeps one ClassCatalog per service and returns it as its
 * player config.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.common.AlarmController;

public class PlayerService extends net.seldatro.android.voiceclock.common.PlayerService {
    final ClassCatalog componentProvider = new ClassCatalog();

    @Override
    protected AlarmController.ComponentProvider getPlayerConfig() {
        return this.componentProvider;
    }
}
