package net.belvovia.fairbanksweather;

import static net.belvovia.fairbanksweather.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    static final long MIN = 60_000;

    @Before public void setUp() throws Exception {
        reset();
        useServer();
    }

    static Double fetch(boolean force) throws Exception { return WeatherData.fetch(app(), force).tempF; }

    @Test public void bootRedrawsButOnlyARefreshTapForcesTheFetch() throws Exception {
        System.setProperty("fbx.data_url", CLOSED);
        cacheAt(5);
        int[] ids = {place(WidgetSmallProvider.class, R.layout.widget_small),
                place(WidgetMediumProvider.class, R.layout.widget_medium),
                place(WidgetLargeProvider.class, R.layout.widget_large),
                place(WidgetThinProvider.class, R.layout.widget_thin)};
        useServer();
        ago("fetched", 5 * MIN);
        ago("last_attempt", 6 * MIN);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));  // unforced: data still fresh
        settle();
        assertEquals("5°", text(view(ids[0]), R.id.cur_temp));
        app().sendBroadcast(new Intent(WeatherWidgetProvider.ACTION_REFRESH).setClass(app(), WidgetLargeProvider.class));
        for (int id : ids) await(() -> text(view(id), R.id.cur_temp).equals("-23°"));
    }

    @Test public void conditionalGetKeepsTheCacheOn304AndTakesAnEditedPayload() throws Exception {
        assertEquals(-23.4, fetch(true), 0);
        String etag = wx().getString("etag", null);
        assertNotNull(etag);
        // The widget block is cached with the longer top-level hourly list.
        assertEquals(8, new JSONObject(wx().getString("widget", null)).getJSONArray("hourly").length());
        wx().edit().putString("widget", cacheAt(5).getJSONObject("widget").toString()).commit();
        ago("last_attempt", 2 * MIN);
        assertEquals(5, fetch(true), 0);  // 304: the cache stands
        JSONObject edited = payload();
        edited.getJSONObject("widget").put("temp_f", 7);
        serve(edited);
        ago("last_attempt", 2 * MIN);
        assertEquals(7, fetch(true), 0);
        assertNotEquals(etag, wx().getString("etag", null));
    }

    @Test public void freshnessAndSpacingKeepFetchesOffTheNetwork() throws Exception {
        try {
            ago("last_attempt", 30_000);
            WeatherData.fetch(app(), true);
            fail("no cache to return");
        } catch (Exception expected) {
            assertEquals("rate-limited; no cache yet", expected.getMessage());
        }
        cacheAt(5);
        assertEquals(5, fetch(true), 0);  // a forced fetch within a minute of the last attempt
        ago("last_attempt", 2 * MIN);
        ago("fetched", 12 * MIN);
        assertEquals(5, fetch(false), 0);  // an unforced fetch inside 13 minutes
        ago("fetched", 14 * MIN);
        assertEquals(-23.4, fetch(false), 0);
    }

    @Test public void failuresBackOffUntilASuccess() throws Exception {
        cacheAt(5);
        System.setProperty("fbx.data_url", serverUrl.replace("data.json", "missing.json"));
        ago("last_attempt", 2 * MIN);
        assertEquals(5, fetch(true), 0);  // HTTP 404: the cache is still returned
        assertEquals(1, wx().getInt("fail_count", 0));
        System.setProperty("fbx.data_url", CLOSED);
        ago("last_attempt", 2 * MIN);
        assertEquals(5, fetch(true), 0);  // server down
        assertEquals(2, wx().getInt("fail_count", 0));
        useServer();
        ago("last_attempt", 9 * MIN);  // two failures wait 10 minutes
        assertEquals(5, fetch(false), 0);
        ago("last_attempt", 11 * MIN);
        assertEquals(-23.4, fetch(false), 0);
        assertEquals(0, wx().getInt("fail_count", -1));
    }

    @Test public void aPayloadThatDoesNotParseLeavesTheCache() throws Exception {
        fetch(true);
        String json = wx().getString("json", null), etag = wx().getString("etag", null);
        serve("<html>maintenance</html>");
        ago("last_attempt", 2 * MIN);
        assertEquals(-23.4, fetch(true), 0);
        assertEquals(json, wx().getString("json", null));
        assertEquals(etag, wx().getString("etag", null));
        assertEquals(1, wx().getInt("fail_count", 0));
    }

    @Test public void parsesNestedAndFlatPayloads() throws Exception {
        JSONObject o = payload();
        WeatherData nested = WeatherData.parse(o.toString());
        assertEquals(Integer.valueOf(2), nested.alerts);
        assertEquals("until Thu 10 AM", nested.alertList.get(0).until);
        assertEquals("Coldest: Goldstream Creek -38°", nested.coldestLine);
        assertEquals(4, nested.hours.size());
        assertEquals(5, nested.auroraPeriods.size());  // the widget block's periods win
        assertEquals(5.3, nested.auroraPeakKp, 0);  // filled from the aurora section
        assertEquals(Integer.valueOf(40), nested.ovationProb);

        // Without temp_f in the widget block, "current" gives the reading and the place.
        o.getJSONObject("widget").remove("temp_f");
        o.getJSONObject("widget").remove("aurora_periods");
        WeatherData current = WeatherData.parse(o.toString());
        assertEquals("Fairbanks Intl Airport", current.place);
        assertEquals("Clear", current.conditions);
        assertEquals(2, current.auroraPeriods.size());

        // Flat: an alerts array counts its entries; a number wins; neither leaves the count unknown.
        JSONObject flat = new JSONObject().put("temp_f", 12).put("conditions", "Snow")
                .put("alerts", new JSONArray().put(new JSONObject().put("event", "Winter Storm Warning")))
                .put("kp", 1.0);
        WeatherData f = WeatherData.parse(flat.toString());
        assertEquals(Integer.valueOf(1), f.alerts);
        assertEquals("Winter Storm Warning", f.alertList.get(0).event);
        assertEquals("", f.alertList.get(0).until);
        assertEquals("Low", f.auroraChance);
        assertEquals(Integer.valueOf(3), WeatherData.parse(flat.put("alerts", 3).toString()).alerts);
        flat.remove("alerts");
        assertNull(WeatherData.parse(flat.toString()).alerts);
    }
}
