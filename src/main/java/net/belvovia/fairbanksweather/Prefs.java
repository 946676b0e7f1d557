/*
 * Reads user settings from one private SharedPreferences file named "settings"; each getter
 * returns its own default when its key was never written.
 */
package net.belvovia.fairbanksweather;

import android.content.Context;
import android.content.SharedPreferences;

/** User preferences storage. */
public class Prefs {
    /**
     * Opened on every call; all getters below go through it, so their keys must match whatever
     * writes this file.
     */
    public static SharedPreferences p(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
    public static boolean celsius(Context c)    { return p(c).getBoolean("celsius", false); }
    public static int refreshMin(Context c)     { return p(c).getInt("refresh_min", 30); }
    public static int locationMode(Context c)   { return p(c).getInt("loc_mode", 0); }
    public static boolean darkWidget(Context c) { return p(c).getBoolean("widget_dark", true); }
    /** The station whose readings the app and widget display. */
    public static String stationId(Context c)   { return p(c).getString("station_id", "PAFA"); }
    public static String stationName(Context c) {
        return p(c).getString("station_name", "Fairbanks Intl Airport");
    }
}
