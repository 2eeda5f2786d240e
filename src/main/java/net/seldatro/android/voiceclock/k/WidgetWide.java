/*
 * Wide widget provider; like WidgetSmall, it names ControllerService as its service class.
 */
package net.seldatro.android.voiceclock.k;

import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.widget.WideWidgetBase;

/**
 * ボイス時計のウィジェット
 */
public class WidgetWide extends WideWidgetBase {

    @Override
    protected Class<? extends CtrlService> getServiceClass() {
        return ControllerService.class;
    }
}
