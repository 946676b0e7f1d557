package net.belvovia.fairbanksweather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Shared fixtures: the sample payload, the cache, the stubs/ server and the process-wide state. */
final class Harness {
    static final String CLOSED = "http://127.0.0.1:9/fairbanks-weather/data.json";
    static Process server;
    static Path served;
    static String serverUrl;

    static Application app() { return RuntimeEnvironment.getApplication(); }
    static SharedPreferences wx() { return app().getSharedPreferences(WeatherData.PREFS, 0); }

    /** stubs/data.json with its hours moved to start now, so hoursFrom keeps them all. */
    static JSONObject payload() throws Exception {
        JSONObject o = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        for (JSONArray a : new JSONArray[]{o.getJSONArray("hourly"), o.getJSONObject("widget").getJSONArray("hourly")}) {
            for (int i = 0; i < a.length(); i++) {
                a.getJSONObject(i).put("t", f.format(new Date(System.currentTimeMillis() + i * 3_600_000L)));
            }
        }
        return o;
    }

    /** Stores a payload as the full-JSON cache entry that WeatherData.fromCache reads. */
    static void cache(JSONObject o) { wx().edit().putString("json", o.toString()).commit(); }

    /** Caches the payload with the widget's temp_f set to f, which a later fetch or redraw shows changed. */
    static JSONObject cacheAt(int f) throws Exception {
        JSONObject o = payload();
        o.getJSONObject("widget").put("temp_f", f);
        cache(o);
        return o;
    }

    /** Puts a stored fetch time (last_attempt, fetched) at ms ago and forgets the in-memory ones. */
    static void ago(String key, long ms) throws Exception {
        wx().edit().putLong(key, System.currentTimeMillis() - ms).commit();
        set(WeatherData.class, "memLastAttempt", 0L);
        set(WeatherData.class, "memLastSuccess", 0L);
    }

    /** Clears what outlives a test in this process: fetch times, guards, WorkManager, the URL. */
    static void reset() throws Exception {
        set(WeatherData.class, "memLastAttempt", 0L);
        set(WeatherData.class, "memLastSuccess", 0L);
        set(RefreshWorker.class, "registered", false);
        Field f = WeatherWidgetProvider.class.getDeclaredField("IN_FLIGHT");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(false);
        set(WorkManagerImpl.class, "sDelegatedInstance", null);
        set(WorkManagerImpl.class, "sDefaultInstance", null);
        System.setProperty("fbx.data_url", CLOSED);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts `java stubs/DataServer.java` once, on a copy of the payload that tests may edit. */
    static void useServer() throws Exception {
        if (server == null) {
            served = Files.createTempFile("data", ".json");
            Files.write(served, payload().toString().getBytes(StandardCharsets.UTF_8));
            server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/DataServer.java", served.toString(), "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            serverUrl = line.substring(line.indexOf("http"));
        }
        serve(payload());
        System.setProperty("fbx.data_url", serverUrl);
    }

    static void serve(Object body) throws Exception {
        Files.write(served, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds, while background threads finish. */
    static void await(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** Waits for the app's refresh threads (widgets' and the screen's) to end, then runs the looper. */
    static void settle() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("wx-refresh") || t.getName().equals("wx-screen")) t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AppWidgetManager widgets() { return AppWidgetManager.getInstance(app()); }

    /** Places a widget and lets the refresh that its first update starts end. */
    static int place(Class<? extends AppWidgetProvider> size, int layout) throws Exception {
        int id = shadowOf(widgets()).createWidget(size, layout);
        settle();
        return id;
    }

    static View view(int widgetId) { return shadowOf(widgets()).getViewFor(widgetId); }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
}
