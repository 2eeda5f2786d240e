/*
 * Base for widget providers that forward widget lifecycle events to the service class chosen by
 * the subclass. Each event becomes an explicit startService intent. Its action comes from
 * IntentActions.actionName, and its WidgetClass extra carries the subclass's class id.
 */
package net.seldatro.android.voiceclock.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.common.IntentActions;

/**
 * Base class of all widgets.
 */
abstract public class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Returns the CtrlService class.
     * @return service class.
     */
    protected abstract Class<? extends CtrlService> getServiceClass();

    /**
     * This widget's class id. {@link net.seldatro.android.voiceclock.widget.WidgetClassCatalog}.
     * @return class id, refer to {@link net.seldatro.android.voiceclock.widget.WidgetClassCatalog}
     */
    protected abstract int getWidgetClassId();

    /**
     * Android calls onDisabled when the last instance of this provider is removed, so the service
     * is told once per provider class, not once per instance.
     */
    @Override
    public void onDisabled(final Context context) {
        final Intent intent = new Intent(IntentActions.actionName(context, "WidgetIsDeleted"));
        intent.putExtra("WidgetClass", this.getWidgetClassId());
        intent.setClass(context, this.getServiceClass());
        context.startService(intent);
    }

    /**
     * Runs on every update broadcast, including when an instance is added. The appWidgetIds are
     * not passed on, so one intent covers all instances.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        final Intent intent = new Intent(IntentActions.actionName(context, "WidgetIsAdded"));
        intent.putExtra("WidgetClass", this.getWidgetClassId());
        intent.setClass(context, getServiceClass());
        context.startService(intent);
    }
}
