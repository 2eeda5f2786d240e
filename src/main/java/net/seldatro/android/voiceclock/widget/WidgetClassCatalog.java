package net.seldatro.android.voiceclock.widget;

import android.appwidget.AppWidgetProvider;

import java.util.List;

/**
 * WidgetClassCatalog interface.<br>
 */
public interface WidgetClassCatalog {
    /**
     * Returns the widget classes.
     */
    List<Class<? extends AppWidgetProvider>> getWidgetClasses();

    /**
     * Returns the widget classes related to specified widget class.
     * @param widgetClassId the widget class id. see {@link net.seldatro.android.voiceclock.widget.WidgetClassCatalog}
     * @return target widget classes.
     */
    List<Class<? extends AppWidgetProvider>> getWidgetClassesFor(int widgetClassId);
}
