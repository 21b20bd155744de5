package com.belmenix.vizualizer;

import android.appwidget.AppWidgetProvider;

/**
 * Declares an app widget provider that adds no behaviour of its own.
 */
public class EmptyWidget extends AppWidgetProvider {

}
