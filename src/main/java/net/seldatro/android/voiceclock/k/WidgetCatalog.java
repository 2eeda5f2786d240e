/*
 * Maps widget class ids to this package's two widget providers, WidgetSmall and WidgetWide. Both
 * methods return them in that order, as a new list on every call.
 */
package net.seldatro.android.voiceclock.k;

import android.appwidget.AppWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import net.seldatro.android.voiceclock.widget.WidgetClassCatalog;

class WidgetCatalog implements WidgetClassCatalog {
    @Override
    public List<Class<? extends AppWidgetProvider>> getWidgetClasses() {
        final List<Class<? extends AppWidgetProvider>> result = new ArrayList<>(2);
        result.add(WidgetSmall.class);
        result.add(WidgetWide.class);
        return result;
    }

    @Override
    public List<Class<? extends AppWidgetProvider>> getWidgetClassesFor(final int widgetClassId) {
        // Example: id 1 gives [WidgetSmall], id 2 gives [WidgetWide], and ids such as 0 or 7 fall
        // to default and give both. Capacity 2 fits the largest result.
        final List<Class<? extends AppWidgetProvider>> result = new ArrayList<>(2);
        // Unknown ids select every widget class.
        switch (widgetClassId) {
            case 1:
                result.add(WidgetSmall.class);
                break;
            case 2:
                result.add(WidgetWide.class);
                break;
            default:
                result.add(WidgetSmall.class);
                result.add(WidgetWide.class);
                break;
        }
        return result;
    }
}
