/*
 * Robolectric tests that render each widget size from cached or fetched weather JSON and check the
 * resulting views: texts, colors, drawables, visibility, fit within declared minimum sizes, and
 * the intents their taps start or broadcast. Each test starts from reset() in setUp, seeds data
 * through the Harness helpers such as cache or useServer, places a provider with its layout, and
 * inspects the view that view() returns for the placed widget id. LAYOUTS and SIZES are parallel
 * arrays, so placeSize(i) pairs each provider with its own layout.
 */
package net.belvovia.fairbanksweather;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static net.belvovia.fairbanksweather.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Calls reset before every test, so each one starts from the harness baseline rather than from
     * whatever an earlier test cached or placed.
     */
    @Before public void setUp() throws Exception { reset(); }

    /**
     * Returns the resource id that the ImageView's current drawable was created from, read through
     * Robolectric's shadow, so tests can compare against R.drawable constants; the cast throws
     * ClassCastException if id is not an ImageView.
     */
    static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Does the same resource-id lookup as image, but for the view's background, which is how the
     * alert banner's severity styling is checked.
     */
    static int background(View v, int id) {
        return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns VISIBLE, INVISIBLE or GONE as an int, for direct comparison with the static imports.
     */
    static int shown(View v, int id) { return v.findViewById(id).getVisibility(); }

    /**
     * Takes the next recorded started-activity intent off the queue; each call consumes one, so a
     * test that clicks twice must read after each click.
     */
    static Intent opened() { return shadowOf(app()).getNextStartedActivity(); }

    /**
     * Order must match SIZES index for index: entry i of each array describes the same widget
     * size.
     */
    static final int[] LAYOUTS = {R.layout.widget_small, R.layout.widget_medium, R.layout.widget_large,
            R.layout.widget_thin};
    static final Class<?>[] SIZES = {WidgetSmallProvider.class, WidgetMediumProvider.class,
            WidgetLargeProvider.class, WidgetThinProvider.class};

    /** Places the widget of size i (small, medium, large, thin) and returns its view. */
    static View placeSize(int i) throws Exception {
        // asSubclass narrows Class<?> to a WeatherWidgetProvider subclass and fails with
        // ClassCastException if an entry is not one.
        return view(place(SIZES[i].asSubclass(WeatherWidgetProvider.class), LAYOUTS[i]));
    }

    @Test public void eachSizeDrawsTheCachedPayload() throws Exception {
        cache(payload());
        // Stores the fetch time as now, so the expected "Updated" label built on the next line
        // matches what the widgets render moments later.
        wx().edit().putLong("fetched", System.currentTimeMillis()).commit();
        String updated = "Updated " + WeatherData.fetchedLabel(app());
        View[] v = new View[4];
        for (int i = 0; i < 4; i++) {
            v[i] = placeSize(i);
            assertEquals("-23°", text(v[i], R.id.cur_temp));
            assertEquals(0xFF7EC8FF, ((TextView) v[i].findViewById(R.id.cur_temp)).getCurrentTextColor());
            assertEquals("Clear, night", text(v[i], R.id.cur_cond));
            assertEquals("Fairbanks, AK", text(v[i], R.id.cur_place));
            assertEquals("Feels -35° · ⚠ 2 alerts", text(v[i], R.id.cur_sub));
            assertEquals(R.drawable.wx_bg_aurora_good, image(v[i], R.id.wx_bg));
            assertEquals(R.drawable.wx_night_skc, image(v[i], R.id.cur_icon));
            assertEquals("Good now", text(v[i], R.id.aurora_chance));
            assertEquals("Tonight: active after 10 PM · now 4.3", text(v[i], R.id.aurora_outlook));
            assertEquals("6pm 4.3", text(v[i], R.id.aurora_p1));
            assertEquals("6am 2", text(v[i], R.id.aurora_p5));
            assertNotNull(((ImageView) v[i].findViewById(R.id.kp_dial)).getDrawable());
            // Only medium (1) and large (2) append the observation time to the updated line; small
            // and thin show the label alone.
            boolean withObs = i == 1 || i == 2;
            assertEquals(withObs ? updated + " · obs 2:53 PM" : updated, text(v[i], R.id.cur_updated));
        }
        assertEquals("H:-18°  L:-31°", text(v[0], R.id.cur_hilo));
        // Thin drops the high/low line entirely, while small shows it.
        assertEquals(GONE, shown(v[3], R.id.cur_hilo));
        assertEquals("Coldest: Goldstream Creek -38°", text(v[2], R.id.cur_coldest));
        // Hourly row: the widget block's four hours fill medium and leave large's last two slots.
        JSONArray hours = payload().getJSONObject("widget").getJSONArray("hourly");
        // The expected first label comes from WeatherData.hourLabel applied to the payload's time
        // string, so this check agrees with whatever formatting that function uses.
        assertEquals(WeatherData.hourLabel(hours.getJSONObject(0).getString("t")), text(v[1], R.id.h1_t));
        assertEquals("-27°", text(v[1], R.id.h4_v));
        assertEquals(R.drawable.wx_night_snow, image(v[1], R.id.h4_i));
        assertEquals(INVISIBLE, shown(v[1], R.id.h2_p));  // 5 %
        // A 10% chance is shown as text, while the 5% hour above is kept INVISIBLE so it still
        // holds its slot in the row.
        assertEquals("10%", text(v[1], R.id.h3_p));
        assertEquals(GONE, shown(v[1], R.id.h3_snow));
        assertEquals(VISIBLE, shown(v[1], R.id.h4_snow));
        assertEquals(VISIBLE, shown(v[2], R.id.h4));
        // INVISIBLE rather than GONE keeps the width of the empty slots, so the four filled hours
        // stay in their positions.
        assertEquals(INVISIBLE, shown(v[2], R.id.h5));
        assertEquals(INVISIBLE, shown(v[2], R.id.h6));
    }

    /** With real text metrics, each size drawn from a fetch fits the minimum size its provider info declares. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void eachSizeFetchedFitsItsDeclaredMinimumSize() throws Exception {
        useServer();
        // Data comes from WeatherData.fetch against the harness server instead of cache(), so each
        // size is checked with what a fetch produces.
        WeatherData.fetch(app(), true);
        for (int i = 0; i < 4; i++) {
            // Resolves the appwidget-provider XML resource from the receiver's meta-data, the
            // entry that declares the widget's minimum size.
            int info = app().getPackageManager().getReceiverInfo(new ComponentName(app(), SIZES[i]),
                    PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            XmlResourceParser x = app().getResources().getXml(info);
            // Advances past the document start to the root element, so that Xml.asAttributeSet
            // exposes the root's attributes.
            while (x.next() != XmlResourceParser.START_TAG) { }
            // Reads minWidth and minHeight as resolved pixel sizes; index 0 is width and 1 is
            // height, following the order of the attribute array.
            TypedArray min = app().obtainStyledAttributes(Xml.asAttributeSet(x),
                    new int[]{android.R.attr.minWidth, android.R.attr.minHeight});
            View v = placeSize(i);
            // Width is fixed at exactly the declared minimum and height is unbounded, so the
            // measured height is the content's natural height, which must not exceed minHeight.
            v.measure(MeasureSpec.makeMeasureSpec(min.getDimensionPixelSize(0, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            assertTrue(SIZES[i].getSimpleName(), v.getMeasuredHeight() <= min.getDimensionPixelSize(1, 0));
            // Layout gives the view its final bounds before its text layouts are inspected below.
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
            for (int id : new int[]{R.id.cur_temp, R.id.cur_cond, R.id.aurora_chance}) {
                android.text.Layout line = ((TextView) v.findViewById(id)).getLayout();
                // Each of these key lines must fit on a single line, with no characters
                // ellipsized, at the minimum width.
                assertEquals(1, line.getLineCount());
                assertEquals(0, line.getEllipsisCount(0));
            }
            if (i == 2) assertEquals("Coldest: Goldstream Creek -38°", text(v, R.id.cur_coldest));
        }
    }

    @Test public void withoutCacheShowsPlaceholders() throws Exception {
        // No cache call precedes this placement, so the widget renders its empty state.
        View v = view(place(WidgetMediumProvider.class, R.layout.widget_medium));
        assertEquals("—", text(v, R.id.cur_temp));
        assertEquals("Loading…", text(v, R.id.cur_cond));
        assertEquals("Tap to open", text(v, R.id.cur_updated));
        assertEquals(R.drawable.wx_night_bkn, image(v, R.id.cur_icon));
        assertEquals(GONE, shown(v, R.id.alert_banner));
        assertEquals(GONE, shown(v, R.id.aurora_row));
    }

    @Test public void alertBannerShowsTheFirstAlertAndOpensIt() throws Exception {
        JSONObject o = payload();
        cache(o);
        View medium = view(place(WidgetMediumProvider.class, R.layout.widget_medium));
        View thin = view(place(WidgetThinProvider.class, R.layout.widget_thin));
        // Medium shows the first alert's event, a +N count of the others and an "until" suffix;
        // thin drops the suffix.
        assertEquals("⚠ Extreme Cold Warning +1 · until Thu 10 AM", text(medium, R.id.alert_banner));
        assertEquals(R.drawable.alert_banner_bg_severe, background(medium, R.id.alert_banner));
        assertEquals("⚠ Extreme Cold Warning +1", text(thin, R.id.alert_banner));
        medium.findViewById(R.id.alert_banner).performClick();
        Intent i = opened();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The banner tap passes both the alert's position and its id, and FLAG_ACTIVITY_SINGLE_TOP
        // lets an already-top MainActivity receive the intent.
        assertEquals(0, i.getIntExtra("alert_index", -1));
        assertEquals("ak-cold-1", i.getStringExtra("alert_id"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        JSONArray list = o.getJSONObject("widget").getJSONArray("alert_list");
        // Removing the first alert leaves a single one, so the banner loses its +N count and its
        // severe background.
        list.remove(0);
        cache(o);
        View one = view(place(WidgetMediumProvider.class, R.layout.widget_medium));
        assertEquals("⚠ Wind Advisory · until Wed 6 PM", text(one, R.id.alert_banner));
        assertEquals(R.drawable.alert_banner_bg, background(one, R.id.alert_banner));

        // The two added alerts carry only an event name; they count as +2, while the "until" text
        // still comes from the first alert.
        list.put(new JSONObject().put("event", "Flood Watch")).put(new JSONObject().put("event", "Fog"));
        cache(o);
        assertEquals("⚠ Wind Advisory +2 · until Wed 6 PM",
                text(view(place(WidgetMediumProvider.class, R.layout.widget_medium)), R.id.alert_banner));

        // An empty alert list hides the banner rather than showing an empty one.
        o.getJSONObject("widget").put("alert_list", new JSONArray());
        cache(o);
        assertEquals(GONE, shown(view(place(WidgetMediumProvider.class, R.layout.widget_medium)), R.id.alert_banner));
    }

    @Test public void tapsOpenTheAppAndRefreshTheirOwnSize() throws Exception {
        cache(payload());
        View v = view(place(WidgetThinProvider.class, R.layout.widget_thin));
        v.performClick();
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());
        // The refresh button broadcasts ACTION_REFRESH addressed to the tapped widget's own
        // provider class, here the thin one; the last recorded broadcast is taken as the one from
        // this click.
        v.findViewById(R.id.btn_refresh).performClick();
        java.util.List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        Intent refresh = sent.get(sent.size() - 1);
        assertEquals(WeatherWidgetProvider.ACTION_REFRESH, refresh.getAction());
        assertEquals(WidgetThinProvider.class.getName(), refresh.getComponent().getClassName());
    }

    @Test public void resizeRedrawsThatWidget() throws Exception {
        cache(payload());
        int id = place(WidgetMediumProvider.class, R.layout.widget_medium);
        // The cache changes after the widget was drawn, so only a redraw triggered by the
        // broadcast can show the new temperature.
        cacheAt(5);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(app(), WidgetMediumProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        // The check goes through await with a condition rather than a direct assertion, since the
        // redraw need not have finished when sendBroadcast returns.
        await(() -> text(view(id), R.id.cur_temp).equals("5°"));
    }

    @Test public void aFailureWhileBuildingShowsTheFallbackThatOpensTheApp() throws Exception {
        int id = place(WidgetMediumProvider.class, R.layout.widget_medium);
        // Every getSharedPreferences call through this context throws, so building the widget
        // fails as soon as it reads stored data.
        ContextWrapper broken = new ContextWrapper(app()) {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("storage unavailable");
            }
        };
        new WidgetMediumProvider().onUpdate(broken, widgets(), new int[]{id});
        View v = view(id);
        // A missing cur_temp view shows that a different fallback layout was applied, and a tap on
        // it must still open MainActivity.
        assertNull(v.findViewById(R.id.cur_temp));
        v.performClick();
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());
    }
}
