package net.belvovia.fairbanksweather;

import static net.belvovia.fairbanksweather.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {
    @Before public void setUp() throws Exception { reset(); }

    /** Picks a menu item on the screen's toolbar, as a tap does. */
    static void menu(MainActivity a, int id) {
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((MaterialToolbar) root.getChildAt(0)).getMenu().performIdentifierAction(id, 0));
    }

    @Test public void showsTheCachedWeather() throws Exception {
        cache(payload());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("-23°", a.temp.getText().toString());
        assertEquals("Clear, night", a.cond.getText().toString());
        assertEquals("Fairbanks, AK", a.place.getText().toString());
        assertEquals("H:-18°  L:-31°", a.hilo.getText().toString());
        assertEquals("3:05 PM", a.updated.getText().toString());
        assertNotNull(shadowOf(a.dial.getDrawable()));
        assertEquals("Aurora: Good", a.chance.getText().toString());
        assertEquals("Tonight: active after 10 PM · Kp 4.3", a.outlook.getText().toString());
        assertEquals("⚠ Extreme Cold Warning\n⚠ Wind Advisory",
                ((TextView) a.findViewById(R.id.alert_details)).getText().toString());
    }

    @Test public void withoutCacheShowsLoadingThenTheFetchedWeather() throws Exception {
        useServer();
        MainActivity a;
        Field lock = WeatherData.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {  // holds the screen's fetch back while the screen is read
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals("—", a.temp.getText().toString());
            assertEquals("Loading…", a.cond.getText().toString());
        }
        await(() -> a.temp.getText().toString().equals("-23°"));
    }

    @Test public void alertDeepLinkShowsThatAlertAlsoWhenAlreadyOpen() throws Exception {
        cache(payload());
        Intent i = new Intent(app(), MainActivity.class).putExtra("alert_index", 0).putExtra("alert_id", "ak-cold-1");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        TextView details = c.get().findViewById(R.id.alert_details);
        assertEquals("⚠ Extreme Cold Warning\nSeverity: Severe\nUntil: until Thu 10 AM\n⚠ Wind Advisory",
                details.getText().toString());
        // Already open: the banner's single-top intent arrives through onNewIntent; without an id
        // the index picks the alert.
        c.newIntent(new Intent(app(), MainActivity.class).putExtra("alert_index", 1)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertEquals("⚠ Extreme Cold Warning\n⚠ Wind Advisory\nSeverity: Moderate\nUntil: until Wed 6 PM",
                details.getText().toString());
    }

    @Test public void stationsOpensTheMap() throws Exception {
        cache(payload());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(a, R.id.action_stations);
        assertEquals(MapActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void settingsWritesCelsiusAndTheMapThenUsesIt() throws Exception {
        cache(payload());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(a, R.id.action_settings);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(Prefs.celsius(a));
        MapActivity m = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertEquals(MapActivity.MAP_URL + "?unit=C", shadowOf(m.web).getLastLoadedUrl());
    }

    @Test public void aboutShowsNameAndVersion() throws Exception {
        cache(payload());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(a, R.id.action_about);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.3.3", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    @Test public void refreshForcesAFetchThenScreenAndWidgetsShowIt() throws Exception {
        cacheAt(5);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int w = place(WidgetLargeProvider.class, R.layout.widget_large);
        assertEquals("5°", a.temp.getText().toString());
        useServer();
        ago("fetched", 60_000);  // fresh data: only a forced fetch goes out
        ago("last_attempt", 61_000);
        menu(a, R.id.action_refresh);
        await(() -> a.temp.getText().toString().equals("-23°"));
        assertEquals("-23°", text(view(w), R.id.cur_temp));
    }
}
