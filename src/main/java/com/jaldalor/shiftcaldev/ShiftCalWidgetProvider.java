/*
 * Forwards the home-screen widget's lifecycle callbacks to ShiftCalWidgetService, each as a start
 * request whose action string tells the service which callback occurred.
 */
package com.jaldalor.shiftcaldev;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class ShiftCalWidgetProvider extends AppWidgetProvider {
    private static final String MIDNIGHT = "com.jaldalor.shiftcal.MIDNIGHT";

    private static final String DELETED = "com.jaldalor.shiftcal.DELETED";

    private static final String DISABLED = "com.jaldalor.shiftcal.DISABLED";

    private static final String NUDGE_WIDGET = "com.jaldalor.shiftcal.NUDGE";

    private static final String UPDATE = "com.jaldalor.shiftcal.UPDATE_WIDGET";

    String TAG = "MyWidget";

    @Override
    public void
            onDeleted(final Context context, final int[] appWidgetIds) {
        Intent serviceIntent = new Intent(context, ShiftCalWidgetService.class);
        // The removed widgets' ids go in the "widgetId" extra as one int array.
        serviceIntent.putExtra("widgetId", appWidgetIds);
        serviceIntent.setAction(DELETED);
        context.startService(serviceIntent);
    }

    @Override
    public void onDisabled(final Context context) {
        Intent serviceIntent = new Intent(context, ShiftCalWidgetService.class);
        // Sent when the last instance of the widget is removed, so no ids are attached.
        serviceIntent.setAction(DISABLED);
        context.startService(serviceIntent);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
            final int[] appWidgetIds) {
        Intent serviceIntent = new Intent(context, ShiftCalWidgetService.class);
        // appWidgetIds is not forwarded; the service gets only the UPDATE action.
        serviceIntent.setAction(UPDATE);
        context.startService(serviceIntent);
    }
}
