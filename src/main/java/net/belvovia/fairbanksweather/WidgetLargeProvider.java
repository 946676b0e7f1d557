/*
 * Selects widget_large for the shared binding, which shows six hourly slots; maxHours reports 6.
 */
package net.belvovia.fairbanksweather;

/** Large home-screen widget — 6 forecast hours across the row. */
public class WidgetLargeProvider extends WeatherWidgetProvider {
    @Override protected int layoutRes() { return R.layout.widget_large; }
    @Override protected int maxHours() { return 6; }
}
