/*
 * The app's Application. It hands WorkManager its configuration, so WorkManager starts on first
 * use wherever its own startup provider has not run; RefreshWorker.ensureScheduled relies on that.
 */
package net.belvovia.fairbanksweather;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/** Application that initializes WorkManager on demand with the default configuration. */
public class WeatherApp extends Application implements Configuration.Provider {
    @NonNull @Override public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
