package net.belvovia.fairbanksweather;

import static net.belvovia.fairbanksweather.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.model.WorkSpec;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Before public void setUp() throws Exception { reset(); }

    static List<WorkInfo> jobs() throws Exception {
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(RefreshWorker.UNIQUE).get();
    }

    /** A widget drawn from a 5° cache while the server is out of reach. */
    static int placed() throws Exception {
        cacheAt(5);
        int id = place(WidgetMediumProvider.class, R.layout.widget_medium);
        assertEquals("5°", text(view(id), R.id.cur_temp));
        return id;
    }

    /** Has WorkManager run the periodic job now, as its scheduler does once the job is due. */
    static void runJob() throws Exception {
        String id = jobs().get(0).getId().toString();
        WorkManagerImpl.getInstance(app()).startWork(new StartStopToken(new WorkGenerationalId(id, 0)));
    }

    @Test public void placingWidgetsEnqueuesOneUniquePeriodicJob() throws Exception {
        place(WidgetMediumProvider.class, R.layout.widget_medium);
        List<WorkInfo> first = jobs();
        assertEquals(1, first.size());
        assertEquals(WorkInfo.State.ENQUEUED, first.get(0).getState());
        WorkSpec spec = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app())
                .getWorkDatabase().workSpecDao().getWorkSpec(first.get(0).getId().toString())).get();
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec.intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
        place(WidgetLargeProvider.class, R.layout.widget_large);
        assertEquals(first.get(0).getId(), jobs().get(0).getId());
        assertEquals(1, jobs().size());
    }

    @Test public void theJobFetchesAndRedrawsTheWidgets() throws Exception {
        int id = placed();
        useServer();
        ago("last_attempt", 6 * 60_000);  // past the backoff of the placement's failed fetch
        runJob();
        await(() -> text(view(id), R.id.cur_temp).equals("-23°"));
    }

    @Test public void theJobRedrawsFromTheCacheWithTheServerDown() throws Exception {
        int id = placed();
        cacheAt(9);
        ago("last_attempt", 6 * 60_000);
        runJob();
        await(() -> text(view(id), R.id.cur_temp).equals("9°"));
        await(() -> { try { return jobs().get(0).getState() == WorkInfo.State.ENQUEUED
                && jobs().get(0).getRunAttemptCount() == 0; } catch (Exception e) { return false; } });
    }

    @Test public void screenOnRedrawsAndFetchesOnlyWhenStale() throws Exception {
        int id = placed();
        wx().edit().putLong("fetched", System.currentTimeMillis()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        int receivers = shadowOf(app()).getRegisteredReceivers().size();
        RefreshWorker.registerScreenOn(app());
        assertEquals(receivers, shadowOf(app()).getRegisteredReceivers().size());
        useServer();
        cacheAt(9);
        ago("last_attempt", 2 * 60_000);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> text(view(id), R.id.cur_temp).equals("9°"));
        settle();
        assertEquals("9°", text(view(id), R.id.cur_temp));  // fresh: no fetch
        wx().edit().remove("fail_count").commit();
        ago("fetched", 14 * 60_000);
        ago("last_attempt", 2 * 60_000);
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        await(() -> text(view(id), R.id.cur_temp).equals("-23°"));
    }
}
