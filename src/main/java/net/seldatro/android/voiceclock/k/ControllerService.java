/*
 * Concrete control service that supplies this package's ClassCatalog as its configuration and
 * WidgetCatalog as its widget class catalog. Each is created once per service instance and
 * returned on every call.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.widget.WidgetClassCatalog;

public class ControllerService extends CtrlService {
    private final ClassCatalog componentProvider = new ClassCatalog();
    private final WidgetClassCatalog widgetClassCatalog = new WidgetCatalog();

    @Override
    protected AlarmController.ComponentProvider getConfig() {
        return this.componentProvider;
    }

    @Override
    protected WidgetClassCatalog getWidgetClassCatalog() {
        return this.widgetClassCatalog;
    }
}
