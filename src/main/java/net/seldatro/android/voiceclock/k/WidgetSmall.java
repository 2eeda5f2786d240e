/*
 * Small widget provider whose getServiceClass names ControllerService, the control service of this
 * package.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.widget.SmallWidgetBase;

public class WidgetSmall extends SmallWidgetBase {

    @Override
    protected Class<? extends CtrlService> getServiceClass() {
        return ControllerService.class;
    }
}
