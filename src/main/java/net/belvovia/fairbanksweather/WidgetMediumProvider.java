/*
 * Selects widget_medium for the shared binding, which shows four hourly slots; maxHours reports 4.
 */
package net.belvovia.fairbanksweather;

/** Medium home-screen widget (the default) — 4 forecast hours across the row. */
public class WidgetMediumProvider extends WeatherWidgetProvider {
    @Override protected int layoutRes() { return R.layout.widget_medium; }
    @Override protected int maxHours() { return 4; }
}
