/*
 * Keeps widget data current in two ways: a periodic WorkManager job that fetches and redraws, and
 * a receiver for unlock and screen-on broadcasts that redraws and, when the data is stale, starts
 * an asynchronous refresh. Both ensureScheduled and registerScreenOn can be called repeatedly
 * without duplicating work, and both swallow every error.
 */
package net.belvovia.fairbanksweather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Periodic background fetch so data is fresh before you look. */
public class RefreshWorker extends Worker {
    /**
     * Unique work name; with KEEP, a later enqueue under this name leaves the existing schedule
     * untouched.
     */
    static final String UNIQUE = "fbx-wx-refresh";

    public RefreshWorker(@NonNull Context c, @NonNull WorkerParameters p) { super(c, p); }

    @NonNull @Override public ListenableWorker.Result doWork() {
        Context c = getApplicationContext();
        // Network fetch is best-effort: if offline, still push the last-known state to widgets.
        try { WeatherData.fetch(c, false); } catch (Throwable ignored) {}
        // Runs even when the fetch threw, so widgets are redrawn either way.
        try { WeatherWidgetProvider.redrawAll(c); } catch (Throwable ignored) {}
        // Errors above are swallowed and the job always reports success.
        return ListenableWorker.Result.success();
    }

    public static void ensureScheduled(Context c) {
        try {
            Constraints k = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work; the
            // network constraint holds runs back while offline.
            PeriodicWorkRequest r = new PeriodicWorkRequest.Builder(
                    RefreshWorker.class, 15, TimeUnit.MINUTES).setConstraints(k).build();
            WorkManager.getInstance(c.getApplicationContext()).enqueueUniquePeriodicWork(
                    UNIQUE, ExistingPeriodicWorkPolicy.KEEP, r);
        } catch (Throwable ignored) {}
    }

    // Redraw widgets when the device is unlocked or the screen turns on, and
    // start a refresh if the data is stale.
    private static boolean registered = false;
    /**
     * The static flag together with synchronized limits registration to once per process; the flag
     * resets when the process dies.
     */
    public static synchronized void registerScreenOn(Context c) {
        if (registered) return;
        try {
            // App context so the receiver outlives any single Activity.
            Context a = c.getApplicationContext();
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_USER_PRESENT); // unlocked
            f.addAction(Intent.ACTION_SCREEN_ON);
            a.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent i) {
                    // Always redraw; only fetch new data when it is stale.
                    try {
                        WeatherWidgetProvider.redrawAll(ctx);
                        if (WeatherData.isStale(ctx)) WeatherWidgetProvider.refreshAsync(ctx);
                    } catch (Throwable ignored) {}
                }
            }, f);
            // Set only after registerReceiver returns, so a failed registration can be retried by
            // a later call.
            registered = true;
        } catch (Throwable ignored) {}
    }
}
