/*
 * Selects widget_thin for the shared binding: no hourly row and a smaller Kp dial.
 */
package net.belvovia.fairbanksweather;

/** Thin home-screen widget — strip without an hourly row. */
public class WidgetThinProvider extends WeatherWidgetProvider {
    @Override protected int layoutRes() { return R.layout.widget_thin; }
    @Override protected int maxHours() { return 0; }
}
