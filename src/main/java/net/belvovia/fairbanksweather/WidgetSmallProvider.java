/*
 * Selects widget_small for the shared binding, which shows no hourly row; maxHours reports 0.
 */
package net.belvovia.fairbanksweather;

/** Small home-screen widget — current conditions, no hourly row. */
public class WidgetSmallProvider extends WeatherWidgetProvider {
    @Override protected int layoutRes() { return R.layout.widget_small; }
    @Override protected int maxHours() { return 0; }
}
