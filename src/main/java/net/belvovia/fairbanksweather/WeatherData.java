/*
 * Loads a weather payload over HTTP, turns it into a WeatherData snapshot, and keeps the raw text
 * plus timing and failure counters in the "wx" shared preferences. fetch decides under one global
 * lock whether a network call is allowed (freshness window, one-minute spacing, backoff after
 * failures), calls network, and falls back to fromCache whenever it does not or cannot fetch.
 * network sends a conditional request, parses the body before storing it, and saves both the full
 * JSON and its widget block, which fromCache prefers later. parse accepts a flat object or a
 * nested layout with widget, current and aurora sections, taking each value from the first section
 * that has it. The static helpers format temperatures and times in Alaska time and map conditions
 * and icon codes to drawable resources.
 */
package net.belvovia.fairbanksweather;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches and caches the weather data payload. */
public class WeatherData {
    public static final String URL_DATA = "https://wx-hub.example/fairbanks-weather/data.json";
    public static final String URL_WIDGET = "https://wx-hub.example/fairbanks-weather/widget.json";

    public static final String PREFS = "wx";

    /** Refresh if the last successful fetch is older than this. */
    static final long FRESH_MS = 13 * 60 * 1000L; // 13 minutes

    /** Minimum spacing between any network attempts (manual or scheduled). */
    static final long MANUAL_MIN_MS = 60_000L;

    /**
     * The delay after a failure starts here and doubles with each further consecutive failure,
     * capped by BACKOFF_MAX_MS.
     */
    static final long BACKOFF_BASE_MS = 5 * 60_000L;
    static final long BACKOFF_MAX_MS = 6 * 60 * 60_000L;

    /**
     * Serializes every fetch in the process so two callers cannot both pass the rate checks and
     * hit the network at once.
     */
    private static final Object LOCK = new Object();
    /**
     * In-process copies of the attempt and success times; fetch takes the later of each and its
     * stored preference value. The preferences outlive the process, while these reset to zero on
     * restart.
     */
    private static long memLastAttempt;
    private static long memLastSuccess;

    public Double tempF;
    public String conditions = "";
    public String icon = "";
    public Double windChillF;
    public String obsTime = "";
    /**
     * Only replaced when the "current" branch of parse is used; the flat branch keeps this
     * default.
     */
    public String place = "Fairbanks, AK";
    public String stationId = "";
    /**
     * Null when the payload gives neither a count nor a top-level alerts array, so it can differ
     * from the size of alertList.
     */
    public Integer alerts;
    public final List<Alert> alertList = new ArrayList<>();
    /**
     * True when the loaded payload included an alert list.
     * When false, an empty {@link #alertList} means the alerts are unknown.
     */
    public boolean alertListKnown;
    public Double hiF;
    public Double loF;
    public String updatedAk = "";
    public Double kp;
    /** Aurora outlook from the payload (4-bucket scheme). */
    public String auroraChance;
    public String auroraChanceNow;
    public Double auroraPeakKp;
    public String auroraPeakAt;
    public String auroraOutlook;
    public Integer ovationProb;
    public final List<Period> auroraPeriods = new ArrayList<>();
    public String coldestLine = "";
    public final List<Hour> hours = new ArrayList<>();

    public static class Alert {
        public int index; // Position in the alert list
        public String id = "";
        public String event = "";
        public String severity = "";
        public String until = "";
        public String ends = "";
    }

    public static class Hour {
        public String t;
        public Double tempF;
        public String icon;
        /**
         * Zero when the hourly row has no "pop" value.
         */
        public int pop;
        public String shortF;
    }

    public static class Period {
        public String t;
        public String tAk;
        public String kind;
        public Double kp;
    }

    /**
     * The compact "widget" entry written by network wins over the full "json" entry. A stored
     * payload that no longer parses yields null rather than an exception.
     */
    public static WeatherData fromCache(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = p.getString("widget", null);
        if (json == null) json = p.getString("json", null);
        if (json == null) return null;
        try {
            return parse(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a snapshot by reading each value from the widget block when present, else from the
     * root, with some values falling back to the root or to "current". Throws when the text is not
     * a JSON object or when an hourly or station entry is not an object.
     */
    public static WeatherData parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        WeatherData d = new WeatherData();
        JSONObject current = root.optJSONObject("current");
        JSONObject widget = root.optJSONObject("widget");
        JSONObject src = widget != null ? widget : root;

        // The "current" object is used only when the chosen source has no temp_f of its own, so a
        // flat payload with temp_f ignores "current".
        if (current != null && !src.has("temp_f")) {
            d.tempF = current.has("temp_f") && !current.isNull("temp_f")
                    ? current.getDouble("temp_f") : null;
            d.conditions = current.optString("conditions", "");
            d.icon = current.optString("icon", "");
            d.windChillF = current.has("wind_chill_f") && !current.isNull("wind_chill_f")
                    ? current.optDouble("wind_chill_f") : null;
            d.obsTime = current.optString("time", "");
            d.place = current.optString("station", "Fairbanks, AK");
        } else {
            d.tempF = src.has("temp_f") && !src.isNull("temp_f")
                    ? src.getDouble("temp_f") : null;
            d.conditions = src.optString("conditions", "");
            d.icon = src.optString("icon", "");
            d.windChillF = src.has("wind_chill_f") && !src.isNull("wind_chill_f")
                    ? src.optDouble("wind_chill_f") : null;
            // Prefers "obs_time" and accepts "time" as the older key.
            d.obsTime = src.optString("obs_time", src.optString("time", ""));
        }

        // A numeric "alerts" on the source wins; otherwise the count is the length of a top-level
        // alerts array; otherwise it stays null.
        d.alerts = src.has("alerts") && src.optJSONArray("alerts") == null
                ? Integer.valueOf(src.optInt("alerts"))
                : (root.optJSONArray("alerts") != null ? root.getJSONArray("alerts").length() : null);

        JSONArray alertArr = src.optJSONArray("alert_list");
        if (alertArr == null && widget == null && root.optJSONObject("widget") != null) {
            alertArr = root.optJSONObject("widget").optJSONArray("alert_list");
        }
        if (alertArr != null) {
            d.alertListKnown = true;
            for (int i = 0; i < alertArr.length(); i++) {
                JSONObject a = alertArr.optJSONObject(i);
                if (a == null) continue;
                Alert al = new Alert();
                // Uses the payload's own "i" when given, else the array position, which counts
                // entries skipped below as well.
                al.index = a.optInt("i", i);
                al.id = a.optString("id", "");
                al.event = a.optString("event", "Alert");
                al.severity = a.optString("severity", "");
                al.until = a.optString("until", "");
                al.ends = a.optString("ends", a.optString("expires", ""));
                d.alertList.add(al);
            }
        } else if (root.optJSONArray("alerts") != null) {
            // Older top-level list: indices are always array positions and "until" is never read,
            // so it stays empty.
            JSONArray topAlerts = root.optJSONArray("alerts");
            d.alertListKnown = true;
            for (int i = 0; i < topAlerts.length(); i++) {
                JSONObject a = topAlerts.optJSONObject(i);
                if (a == null) continue;
                Alert al = new Alert();
                al.index = i;
                al.id = a.optString("id", "");
                al.event = a.optString("event", "Alert");
                al.severity = a.optString("severity", "");
                al.ends = a.optString("ends", a.optString("expires", ""));
                d.alertList.add(al);
            }
        }

        // Daily high and low come from the source first and from the root only when the source
        // lacks a numeric value.
        d.hiF = num(src, "today_high_f");
        if (d.hiF == null) d.hiF = num(root, "today_high_f");
        d.loF = num(src, "today_low_f");
        if (d.loF == null) d.loF = num(root, "today_low_f");
        d.updatedAk = src.optString("updated_ak", root.optString("generated_ak", ""));

        // kp must be settled before parseAurora runs, because parseAurora derives the current
        // chance from it when the payload gives none.
        if (src.has("kp") && !src.isNull("kp")) d.kp = src.optDouble("kp");
        JSONObject aurora = root.optJSONObject("aurora");
        if (d.kp == null && aurora != null && aurora.has("kp_now") && !aurora.isNull("kp_now")) {
            d.kp = aurora.optDouble("kp_now");
        }
        parseAurora(d, src, aurora);

        JSONArray hrs = src.optJSONArray("hourly");
        if (hrs == null) hrs = root.optJSONArray("hourly");
        if (hrs != null) {
            for (int i = 0; i < hrs.length(); i++) {
                // getJSONObject throws on a non-object row, which makes the whole parse fail
                // instead of skipping the row.
                JSONObject h = hrs.getJSONObject(i);
                Hour hr = new Hour();
                // optString without a fallback gives an empty string for a missing "t"; hoursFrom
                // keeps such rows.
                hr.t = h.optString("t");
                hr.tempF = h.has("temp_f") && !h.isNull("temp_f")
                        ? h.getDouble("temp_f") : null;
                hr.icon = h.optString("icon");
                hr.pop = h.optInt("pop", 0);
                hr.shortF = h.optString("short");
                d.hours.add(hr);
            }
        }

        JSONArray stations = root.optJSONArray("stations");
        if (stations != null && stations.length() > 0) {
            // Stations without a numeric temp_f are skipped. The strict comparison keeps the first
            // station on ties, and the label is only built when at least one station had a
            // reading.
            double coldest = Double.POSITIVE_INFINITY;
            JSONObject best = null;
            for (int i = 0; i < stations.length(); i++) {
                JSONObject s = stations.getJSONObject(i);
                if (!s.has("temp_f") || s.isNull("temp_f")) continue;
                double t = s.getDouble("temp_f");
                if (t < coldest) {
                    coldest = t;
                    best = s;
                }
            }
            if (best != null) {
                d.coldestLine = "Coldest: " + best.optString("name") + " " + deg(coldest);
            }
        }
        return d;
    }

    public static WeatherData fetch(Context ctx) throws Exception {
        return fetch(ctx, false);
    }

    /** Fetch with freshness gate; when {@code force}, skip the freshness and backoff checks. */
    public static WeatherData fetch(Context ctx, boolean force) throws Exception {
        synchronized (LOCK) {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long lastSuccess = Math.max(memLastSuccess, p.getLong("fetched", 0));
            long lastAttempt = Math.max(memLastAttempt, p.getLong("last_attempt", 0));
            int failCount = p.getInt("fail_count", 0);
            // Clamping future timestamps to now keeps the elapsed times from going negative after
            // a clock change, which would otherwise block fetching until the clock caught up.
            if (lastAttempt > now) lastAttempt = now;
            if (lastSuccess > now) lastSuccess = now;

            boolean doFetch;
            if (force) {
                doFetch = (now - lastAttempt) >= MANUAL_MIN_MS;
            } else {
                doFetch = (now - lastSuccess) >= FRESH_MS
                        && (now - lastAttempt) >= MANUAL_MIN_MS;
                if (doFetch && failCount > 0) {
                    // Backoff is 5 minutes times 2^(failCount-1): one failure waits 5 minutes,
                    // three wait 20, seven wait 320. From eight failures on it is capped at 6
                    // hours. The shift is limited to 10 so the product cannot overflow.
                    long backoff = Math.min(BACKOFF_MAX_MS,
                            BACKOFF_BASE_MS * (1L << Math.min(failCount - 1, 10)));
                    if ((now - lastAttempt) < backoff) doFetch = false;
                }
            }

            if (!doFetch) {
                WeatherData cached = fromCache(ctx);
                if (cached != null) return cached;
                throw new Exception("rate-limited; no cache yet");
            }

            memLastAttempt = now;
            // commit writes synchronously, so the attempt is on record before the network call
            // starts, even if that call hangs or the process dies.
            p.edit().putLong("last_attempt", now).commit();

            try {
                WeatherData d = network(ctx, p);
                // The success time is taken after the download, not at the start of the attempt.
                memLastSuccess = System.currentTimeMillis();
                p.edit()
                        .putInt("fail_count", 0)
                        .putLong("fetched", memLastSuccess)
                        .apply();
                return d;
            } catch (Exception e) {
                // The counter stops at 20; the backoff reaches its cap well before that.
                p.edit().putInt("fail_count", Math.min(failCount + 1, 20)).apply();
                WeatherData cached = fromCache(ctx);
                if (cached != null) return cached;
                throw e;
            }
        }
    }

    /**
     * Performs one conditional GET. The body must parse before anything is stored, so a payload
     * that fails to parse leaves the cached JSON and ETag unchanged. The connection is always
     * disconnected in the finally block.
     */
    private static WeatherData network(Context ctx, SharedPreferences p) throws Exception {
        // The system property fbx.data_url, when set, points the app at another server.
        URL u = new URL(System.getProperty("fbx.data_url", URL_DATA));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "FairbanksWeather/1.3.3 (https://wx-hub.example/fairbanks-weather/)");
            c.setRequestProperty("Accept", "application/json");
            String etag = p.getString("etag", null);
            // Sending the stored ETag lets the server answer 304 when the payload has not changed.
            if (etag != null) c.setRequestProperty("If-None-Match", etag);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            // A 304 returns the cached snapshot. Without a cache it falls through to the non-200
            // check and is thrown as "HTTP 304".
            if (code == 304) {
                WeatherData cached = fromCache(ctx);
                if (cached != null) return cached;
            }
            if (code != 200) throw new Exception("HTTP " + code);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            String json = bos.toString("UTF-8");
            WeatherData d = parse(json);
            // The new ETag is stored with the body in the same editor, so it always matches the
            // text saved under "json".
            SharedPreferences.Editor ed = p.edit().putString("json", json);
            String newEtag = c.getHeaderField("ETag");
            if (newEtag != null) ed.putString("etag", newEtag);
            try {
                // Cache the widget block, carrying over the longer top-level hourly list
                JSONObject root = new JSONObject(json);
                // Only when the payload has a widget block is the "widget" entry rewritten, and
                // fromCache prefers that entry.
                if (root.has("widget")) {
                    JSONObject w = root.getJSONObject("widget");
                    JSONArray top = root.optJSONArray("hourly");
                    JSONArray inw = w.optJSONArray("hourly");
                    // For example, a top-level list of 48 hours replaces a widget list of 12,
                    // while an equal or shorter list leaves the widget's own list in place.
                    if (top != null && (inw == null || top.length() > inw.length())) {
                        w.put("hourly", top);
                    }
                    ed.putString("widget", w.toString());
                }
            } catch (Exception ignored) {}
            ed.apply();
            return d;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Formats the last successful fetch in Alaska time, such as "3:07 PM", and returns an empty
     * string before any fetch has succeeded.
     */
    public static String fetchedLabel(Context ctx) {
        long ts = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("fetched", 0);
        if (ts <= 0) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("America/Anchorage"));
        return sdf.format(new Date(ts));
    }

    public static long fetchedAt(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("fetched", 0);
    }

    /** True if the last successful fetch is older than the normal fetch window. */
    public static boolean isStale(Context ctx) {
        // With no recorded fetch the stored time is 0, so the age is huge and the data counts as
        // stale.
        long age = System.currentTimeMillis() - fetchedAt(ctx);
        return age >= FRESH_MS;
    }

    /** Hourly rows whose hour has not yet ended; unparseable rows are kept. */
    public List<Hour> hoursFrom(long nowMs) {
        List<Hour> out = new ArrayList<>();
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        for (Hour h : hours) {
            try {
                long t = parser.parse(h.t).getTime();
                // A row counts until one hour after its start: a 14:00 row is kept at 14:59 and
                // dropped at 15:00.
                if (t + 60 * 60 * 1000L > nowMs) out.add(h);
            } catch (Exception e) {
                // Rows whose time cannot be parsed, including empty ones, are kept rather than
                // hidden.
                out.add(h);
            }
        }
        return out;
    }

    public static String deg(Double f) {
        // Rounds half up to a whole degree, so -40.4 gives "-40°" and 12.5 gives "13°"; null gives
        // the dash placeholder.
        return f == null ? "—" : Math.round(f) + "°";
    }

    public static String timeLabel(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            Date d = in.parse(iso);
            SimpleDateFormat out = new SimpleDateFormat("h:mm a", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("America/Anchorage"));
            return out.format(d);
        } catch (Exception e) {
            return "";
        }
    }

    public static String hourLabel(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
            Date d = in.parse(iso);
            // The "ha" pattern yields labels such as "3PM", which are lowercased to "3pm".
            SimpleDateFormat out = new SimpleDateFormat("ha", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("America/Anchorage"));
            return out.format(d).toLowerCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }

    private static Double num(JSONObject o, String key) throws Exception {
        // Returns null for a missing key or JSON null; getDouble still throws when the value
        // cannot be read as a number.
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        return o.getDouble(key);
    }

    public static boolean isSnowy(String conditions, String icon) {
        String c = ((conditions == null ? "" : conditions) + " "
                + (icon == null ? "" : icon)).toLowerCase(Locale.US);
        // Conditions and icon are searched together, so a snow word in either one counts.
        return c.contains("snow") || c.contains("blizzard") || c.contains("sleet");
    }

    public static boolean isVeryCold(Double tempF) {
        return tempF != null && tempF <= 0.0;
    }

    public static int backgroundRes(String conditions, Double kp) {
        return backgroundRes(conditions, kp, null);
    }

    /** Full-bleed backdrop. Aurora backgrounds only when the chance is above Low at night. */
    public static int backgroundRes(String conditions, Double kp, String chance) {
        String c = conditions == null ? "" : conditions.toLowerCase(Locale.US);
        boolean night = c.contains("night");
        boolean snow = c.contains("snow") || c.contains("blizzard") || c.contains("sleet");
        String wx = chance != null ? chance : KpDial.chance(kp);
        boolean auroraOk = night && wx != null && !"Low".equals(wx);
        if (auroraOk) {
            if ("Great".equals(wx)) return R.drawable.wx_bg_aurora_great;
            if ("Good".equals(wx)) return R.drawable.wx_bg_aurora_good;
            if (!snow) return R.drawable.wx_bg_aurora_fair;
        }
        if (snow) return R.drawable.wx_bg_snow;
        // Conditions containing "skc" or "few" get the clear backdrops; everything else falls to
        // the cloudy ones.
        if (c.contains("skc") || c.contains("few")) {
            return night ? R.drawable.wx_bg_clear_night : R.drawable.wx_bg_clear_day;
        }
        return night ? R.drawable.wx_bg_cloudy_night : R.drawable.wx_bg_cloudy;
    }

    /**
     * Source values come first and the aurora section only fills fields still null, so the two
     * never mix within one field. Periods come from the aurora section only when the source
     * supplied none.
     */
    private static void parseAurora(WeatherData d, JSONObject src, JSONObject aurora) {
        if (src != null) {
            d.auroraChance = emptyToNull(src.optString("aurora_chance", null));
            d.auroraChanceNow = emptyToNull(src.optString("aurora_chance_now", null));
            if (src.has("aurora_peak_kp") && !src.isNull("aurora_peak_kp")) {
                d.auroraPeakKp = src.optDouble("aurora_peak_kp");
            }
            d.auroraPeakAt = emptyToNull(src.optString("aurora_peak_at", null));
            d.auroraOutlook = emptyToNull(src.optString("aurora_outlook", null));
            if (src.has("ovation_prob") && !src.isNull("ovation_prob")) {
                d.ovationProb = src.optInt("ovation_prob");
            }
            fillPeriods(d, src.optJSONArray("aurora_periods"));
        }
        if (aurora != null) {
            if (d.auroraChance == null) {
                d.auroraChance = emptyToNull(aurora.optString("chance", null));
            }
            if (d.auroraChanceNow == null) {
                d.auroraChanceNow = emptyToNull(aurora.optString("chance_now", null));
            }
            if (d.auroraPeakKp == null && aurora.has("peak_kp") && !aurora.isNull("peak_kp")) {
                d.auroraPeakKp = aurora.optDouble("peak_kp");
            }
            if (d.auroraPeakAt == null) {
                d.auroraPeakAt = emptyToNull(aurora.optString("peak_at", null));
            }
            if (d.auroraOutlook == null) {
                d.auroraOutlook = emptyToNull(aurora.optString("outlook", null));
            }
            if (d.ovationProb == null && aurora.has("ovation_prob") && !aurora.isNull("ovation_prob")) {
                d.ovationProb = aurora.optInt("ovation_prob");
            }
            if (d.auroraPeriods.isEmpty()) {
                fillPeriods(d, aurora.optJSONArray("periods"));
            }
        }
        // When neither section gives a current chance, it is derived from kp, and the overall
        // chance then copies the current chance.
        if (d.auroraChanceNow == null) {
            d.auroraChanceNow = KpDial.chance(d.kp);
        }
        if (d.auroraChance == null) d.auroraChance = d.auroraChanceNow;
    }

    private static void fillPeriods(WeatherData d, JSONArray arr) {
        // A missing array leaves any periods already filled in place, which is why parseAurora can
        // call this twice safely.
        if (arr == null) return;
        d.auroraPeriods.clear();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Period p = new Period();
            p.t = o.optString("t", null);
            p.tAk = o.optString("t_ak", null);
            p.kind = o.optString("kind", null);
            if (o.has("kp") && !o.isNull("kp")) p.kp = o.optDouble("kp");
            d.auroraPeriods.add(p);
        }
    }

    private static String emptyToNull(String s) {
        // Also treats the text "null" as absent, which covers a JSON null read back through
        // optString.
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }

    /**
     * Turns an icon code into a drawable name: "Day-BKN,40" becomes "wx_day_bkn" and "few" becomes
     * "wx_day_few". Only a comma after the first character cuts off the suffix. A missing drawable
     * falls back to the day or night broken-cloud icon, then to wx_default. The result can still
     * be 0 if none of these exist.
     */
    public static int iconRes(Context ctx, String icon) {
        String name;
        if (icon == null || icon.isEmpty()) {
            name = "wx_default";
        } else {
            String i = icon.toLowerCase(Locale.US).replace("-", "_");
            int comma = i.indexOf(',');
            String base = comma > 0 ? i.substring(0, comma) : i;
            base = base.replace("/", "_");
            if (!base.startsWith("day_") && !base.startsWith("night_")) {
                base = "day_" + base;
            }
            name = "wx_" + base;
        }
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        if (id == 0) {
            String fallback = name.contains("night") ? "wx_night_bkn" : "wx_day_bkn";
            id = ctx.getResources().getIdentifier(fallback, "drawable", ctx.getPackageName());
        }
        if (id == 0) {
            id = ctx.getResources().getIdentifier("wx_default", "drawable", ctx.getPackageName());
        }
        return id;
    }
}
