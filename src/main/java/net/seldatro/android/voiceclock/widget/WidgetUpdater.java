/*
 * Renders one widget provider's views and pushes them to every placed instance of it. The layout
 * is fixed at construction. Background, label style and clock text are read from AppPrefs on each
 * update() call. That call styles the icon, then the label, then binds the click broadcast before
 * sending. Failures in any step are logged and not rethrown.
 */
package net.seldatro.android.voiceclock.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

import net.seldatro.android.device.AppLog;
import net.seldatro.android.device.TimeFormatter;
import net.seldatro.android.resources.R;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.common.prefs.AppPrefs;

public class WidgetUpdater {
    protected final Context context;
    private final int layoutId;
    private final Class<?> widgetClass;
    /**
     * Sent as the WidgetClass extra of the click broadcast.
     */
    private final int widgetClassId;

    public WidgetUpdater(final Context context, final Class<?> widgetClass, final int widgetClassId) {
        this.context = context;
        this.widgetClass = widgetClass;
        // The layout is chosen once here from the small-icon preference; a change to that
        // preference takes effect only through a new WidgetUpdater.
        this.layoutId = AppPrefs.isWidgetUsingSmallIcon(context) ? R.layout.widget_pad : R.layout.widget_default;
        this.widgetClassId = widgetClassId;
    }

    /**
     * Writes the current hour and minute through TimeFormatter, and the text changes only on the
     * next update(). Errors are logged, leaving the label text as it was.
     */
    private void updateTimeLabel(final Context context, final RemoteViews views, final boolean is24) {
        try {
            final Calendar now = Calendar.getInstance();
            final String timeString = TimeFormatter.formatTime(context, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), is24);
            views.setTextViewText(R.id.widget_label, timeString);
        } catch (final Exception ex) {
            AppLog.error("WidgetS", ex);
        }
    }

    private void bindClickIntent(final RemoteViews views) {
        final Intent intent = new Intent(IntentActions.actionName(context, "WidgetIsClicked"));
        intent.setPackage(context.getPackageName());
        intent.putExtra("WidgetClass", this.widgetClassId);
        // Uses request code 2 with FLAG_UPDATE_CURRENT: an existing matching PendingIntent is
        // kept, and its extras are replaced by this widget class id.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Both icon views get the same intent, so the click works whichever of them applyIconStyle
        // left visible.
        views.setOnClickPendingIntent(R.id.widget_icon, pIntent);
        views.setOnClickPendingIntent(R.id.widget_icon_without_bg, pIntent);
    }

    private void applyLabelStyle(final RemoteViews views, final String labelStyle) {
        try {
            final int id = R.id.widget_label;
            // Example: "none" hides the label, "time" and "time24" show the clock in 12- or
            // 24-hour form, and any other value shows the widget_label string. A null style throws
            // here and is only logged.
            switch (labelStyle) {
                case "none":
                    views.setViewVisibility(id, View.GONE);
                    break;
                case "time":
                    updateTimeLabel(this.context, views, false);
                    views.setViewVisibility(id, View.VISIBLE);
                    break;
                case "time24":
                    updateTimeLabel(this.context, views, true);
                    views.setViewVisibility(id, View.VISIBLE);
                    break;
                default:
                    views.setViewVisibility(id, View.VISIBLE);
                    views.setTextViewText(id, context.getString(R.string.widget_label));
                    break;
            }
            AppLog.debug("WidgetS", "labelStyle->" + labelStyle);
        } catch (final Exception ex) {
            AppLog.error("WidgetS", ex);
        }
    }

    private void applyIconStyle(final RemoteViews views, final boolean usingBackground) {
        try {
            // Exactly one icon view is visible: with usingBackground false, widget_icon is GONE
            // and widget_icon_without_bg is VISIBLE.
            views.setViewVisibility(R.id.widget_icon, usingBackground ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.widget_icon_without_bg, !usingBackground ? View.VISIBLE : View.GONE);
            AppLog.debug("WidgetS", "bg->" + (usingBackground ? "enabled" : "disabled"));
        } catch (final Exception ex) {
            AppLog.error("WidgetS", ex);
        }
    }

    /**
     * True when at least one instance of widgetClass is placed on a host.
     */
    public static boolean hasWidgetInstances(
            final Context context, final AppWidgetManager appWidgetManager, final Class<?> widgetClass) {
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, widgetClass));
        return appWidgetIds.length > 0;
    }

    public void update() {
        AppLog.debug("WidgetS", "update: start.");
        try {
            final ComponentName widgetComponent = new ComponentName(this.context, this.widgetClass);
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.context);
            // The views are built fully first; updateAppWidget then sets them for every instance
            // of the component at once.
            final RemoteViews views = new RemoteViews(this.context.getPackageName(), layoutId);
            applyIconStyle(views, !AppPrefs.isWidgetBackgroundDisabled(context));
            applyLabelStyle(views, AppPrefs.getWidgetLabelStyle(context));
            this.bindClickIntent(views);
            appWidgetManager.updateAppWidget(widgetComponent, views);
        } catch (final Exception ex) {
            AppLog.error("WidgetS", ex);
        }
        AppLog.debug("WidgetS", "update: end.");
    }
}
