/*
 * Draws the Fairbanks weather home-screen widgets in four sizes from cached WeatherData, and
 * refreshes that cache on a background thread. Update, resize, refresh-tap, tick and boot
 * broadcasts all end in updateOne, which builds a complete RemoteViews for one widget id. In
 * updateOne, bind fills the conditions, aurora block and hourly row, then the click targets are
 * attached, and any failure swaps in the fallback layout. refreshAsync lets only one fetch run at
 * a time through a shared flag; when the fetch ends, redrawAll repaints every widget of every size
 * provider from the new cache. The size subclasses only pick the layout, and bind reads that
 * layout id to decide which parts to fill.
 */
package net.belvovia.fairbanksweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Home-screen widget (medium by default): current conditions, aurora block
 * and a row of hourly forecasts.
 *
 * Resilience principles:
 *  - Main binding wrapped in try/catch; **fallback** minimal RemoteViews
 *    (widget_fallback.xml) is applied on any failure so a widget is never
 *    left blank.
 *  - Weather data is fetched off the main thread; drawn synchronously from
 *    cache first, then redrawn after fresh data arrives.
 *  - MainActivity touched only by PendingIntents.
 */
public class WeatherWidgetProvider extends AppWidgetProvider {

    public static final String ACTION_REFRESH = "net.belvovia.fairbanksweather.REFRESH";
    public static final String ACTION_TICK = "net.belvovia.fairbanksweather.TICK";

    /**
     * Parallel per-slot view-id tables for the hourly row, indexed 1..6 so slot i maps to the h<i>
     * views; index 0 is a placeholder that the loop in bind never reads.
     */
    private static final int[] H_BOX = {0, R.id.h1, R.id.h2, R.id.h3, R.id.h4, R.id.h5, R.id.h6};
    private static final int[] H_T = {0, R.id.h1_t, R.id.h2_t, R.id.h3_t, R.id.h4_t, R.id.h5_t, R.id.h6_t};
    private static final int[] H_I = {0, R.id.h1_i, R.id.h2_i, R.id.h3_i, R.id.h4_i, R.id.h5_i, R.id.h6_i};
    private static final int[] H_V = {0, R.id.h1_v, R.id.h2_v, R.id.h3_v, R.id.h4_v, R.id.h5_v, R.id.h6_v};
    private static final int[] H_P = {0, R.id.h1_p, R.id.h2_p, R.id.h3_p, R.id.h4_p, R.id.h5_p, R.id.h6_p};
    private static final int[] H_S = {0, R.id.h1_snow, R.id.h2_snow, R.id.h3_snow, R.id.h4_snow, R.id.h5_snow, R.id.h6_snow};

    /**
     * Aurora strip view ids, indexed 1..5 like the hourly tables; bindAurora's loop never reads
     * index 0.
     */
    private static final int[] AURORA_P = {0, R.id.aurora_p1, R.id.aurora_p2, R.id.aurora_p3, R.id.aurora_p4, R.id.aurora_p5};

    /** Hourly slots for this size; small = 0. */
    protected int maxHours() { return 4; }
    /**
     * Layout used when this provider's own callbacks redraw one widget; redrawAll instead maps
     * each provider class through layoutFor.
     */
    protected int layoutRes() { return R.layout.widget_medium; }

    /**
     * Process-wide guard so at most one refreshAsync fetch thread runs; it is set by compareAndSet
     * and cleared once the fetch returns or throws.
     */
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

    /**
     * Draws each given id from cache first so nothing waits on the network, then starts a fetch
     * whose completion repaints every widget; any throwable is swallowed so the broadcast never
     * crashes.
     */
    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        try {
            for (int id : ids) updateOne(ctx, mgr, id);
            refreshAsync(ctx);
            cancelTickAlarm(ctx); // cancel any leftover tick alarm
            // (Re)schedule the periodic job on every onUpdate.
            RefreshWorker.ensureScheduled(ctx);
        } catch (Throwable ignored) { /* never crash */ }
    }

    /**
     * Only makes sure the periodic RefreshWorker job exists; the drawing happens in onUpdate.
     */
    @Override public void onEnabled(Context ctx) {
        try { RefreshWorker.ensureScheduled(ctx); } catch (Throwable ignored) {}
    }

    /**
     * A resize redraws only that widget from cache and starts no fetch.
     */
    @Override public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle o) {
        try { updateOne(ctx, mgr, id); } catch (Throwable ignored) {}
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and the
        // options callback; the custom actions fall through to the check below.
        try { super.onReceive(ctx, intent); } catch (Throwable ignored) {}
        String action = (intent == null) ? null : intent.getAction();
        // A refresh tap, the tick action and boot all redraw every widget of every size, not just
        // the one tapped.
        if (ACTION_REFRESH.equals(action) || ACTION_TICK.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Only an explicit refresh passes force=true to the fetch; tick and boot pass false.
            try {
                // Redraw ALL widgets immediately from cache.
                redrawAll(ctx);
                // Then a (forced on explicit refresh) background fetch restamps fresh.
                refreshAsync(ctx, ACTION_REFRESH.equals(action));
                cancelTickAlarm(ctx); // cancel any leftover tick alarm
                // Also kick WorkManager so the periodic worker exists.
                RefreshWorker.ensureScheduled(ctx);
            } catch (Throwable ignored) {}
        }
    }

    /** Redraw every FBX widget of every size from cached data. */
    static void redrawAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // A base-class instance is enough because the five-argument updateOne takes the layout and
        // target class explicitly instead of using this object's overrides.
        WeatherWidgetProvider p = new WeatherWidgetProvider();
        Class<?>[] providers = new Class<?>[]{
                WidgetSmallProvider.class, WidgetMediumProvider.class,
                WidgetLargeProvider.class, WidgetThinProvider.class};
        for (Class<?> pc : providers) {
            try {
                int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, pc));
                // Skips a size with no placed widgets.
                if (ids == null) {
                    continue;
                }
                for (int id : ids) {
                    try {
                        // Layout and refresh target both come from the size class pc, so this
                        // widget's refresh glyph later broadcasts to that same class.
                        p.updateOne(ctx, mgr, id, p.layoutFor(pc), pc);
                    } catch (Throwable t) {
                        // updateOne already falls back on its own failures, so this triggers only
                        // if a throw escapes it.
                        p.fallback(ctx, mgr, id);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** Map a provider class to its layout resource. */
    int layoutFor(Class<?> pc) {
        if (pc == WidgetSmallProvider.class) return R.layout.widget_small;
        if (pc == WidgetLargeProvider.class) return R.layout.widget_large;
        if (pc == WidgetThinProvider.class)  return R.layout.widget_thin;
        // Medium is also the default for any other class, including the base provider.
        return R.layout.widget_medium;
    }

    private void updateOne(Context ctx, AppWidgetManager mgr, int id) {
        // Uses the subclass's layoutRes and class, so WidgetLargeProvider callbacks bind
        // widget_large and route refresh taps back to WidgetLargeProvider.
        updateOne(ctx, mgr, id, layoutRes(), this.getClass());
    }

    /**
     * The whole view set is rebuilt and pushed on every call, so every click handler has to be
     * attached again here each time, after bind has filled the content.
     */
    private void updateOne(Context ctx, AppWidgetManager mgr, int id, int layout, Class<?> pc) {
        try {
            RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);
            bind(ctx, views, layout);

            // Tap whole widget (non-button areas) → open Fairbanks Weather.
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code is the widget id, so each placement gets its own PendingIntent instead
            // of sharing one.
            views.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(ctx, id, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // Alert banner → open the app on that alert. Shown only when alerts
            // exist; otherwise it is collapsed (GONE) so the widget stays clean.
            bindAlertBanner(ctx, views, id, layout);

            // Refresh glyph: REFRESH action goes to THIS provider class.
            try {
                Intent rf = new Intent(ctx, pc);
                rf.setAction(ACTION_REFRESH);
                // Request code id + 1000 (widget 12 uses 1012) gives each widget its own refresh
                // broadcast PendingIntent.
                views.setOnClickPendingIntent(R.id.btn_refresh, PendingIntent.getBroadcast(ctx, id + 1000, rf,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (Throwable ignored) { /* no refresh button in this layout */ }

            mgr.updateAppWidget(id, views);
        } catch (Throwable t) {
            // Any failure while building or pushing the views replaces the whole widget with the
            // fallback layout, so it is not left blank.
            fallback(ctx, mgr, id);
        }
    }

    /** Minimal, bulletproof widget — basic widgets only. */
    void fallback(Context ctx, AppWidgetManager mgr, int id) {
        try {
            RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_fallback);
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code id + 50, e.g. 62 for widget 12.
            views.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(ctx, id + 50, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            mgr.updateAppWidget(id, views);
        } catch (Throwable ignored) { /* give up silently */ }
    }

    /**
     * Fills content views from WeatherData.fromCache only, with no network access. Without cache
     * it writes placeholder text and icons, hides the banner and aurora block, and returns before
     * the hourly row. Each setter is guarded on its own, so one throw does not stop the rest.
     */
    private void bind(Context ctx, RemoteViews views, int layout) {
        WeatherData w = WeatherData.fromCache(ctx);
        boolean small = (layout == R.layout.widget_small);
        boolean thin = (layout == R.layout.widget_thin);
        boolean large = (layout == R.layout.widget_large);
        // Hourly slots: none on small/thin, 6 on large, 4 otherwise.
        int rowSlots = small || thin ? 0 : (large ? 6 : 4);

        // Used only in the no-cache branch; if it resolves to 0, safeIcon leaves the layout's own
        // image.
        int fallbackIcon = WeatherData.iconRes(ctx, "night/bkn");
        if (w == null) {
            safeText(views, R.id.cur_temp, "—");
            safeText(views, R.id.cur_cond, "Loading…");
            safeText(views, R.id.cur_updated, "Tap to open");
            // Never show a stray ⚠ with no data; hide the banner until a real
            // alert is known (bindAlertBanner will show it once data arrives).
            try { views.setViewVisibility(R.id.alert_banner, android.view.View.GONE); } catch (Throwable ignored) {}
            safeIcon(views, R.id.cur_icon, fallbackIcon);
            safeIcon(views, R.id.wx_bg, R.drawable.wx_bg_cloudy_night);
            hideAurora(views);
            return;
        }

        // Full-bleed background chosen from conditions and aurora state.
        int bg = WeatherData.backgroundRes(w.icon, w.kp, w.auroraChanceNow);
        // The background depends on the icon, Kp and current aurora chance together.
        safeIcon(views, R.id.wx_bg, bg);

        // Current state
        safeText(views, R.id.cur_temp, WeatherData.deg(w.tempF));
        // Readings that isVeryCold accepts get a distinct opaque text color; all others are white.
        try { views.setTextColor(R.id.cur_temp, WeatherData.isVeryCold(w.tempF) ? 0xFF7EC8FF : Color.WHITE); } catch (Throwable ignored) {}
        // Falls back to the town name when the conditions text is null or empty.
        safeText(views, R.id.cur_cond, (w.conditions != null && !w.conditions.isEmpty()) ? w.conditions : "Fairbanks");
        // cur_place is written only when a place is known; otherwise the layout's own text stays.
        if (w.place != null && !w.place.isEmpty()) safeText(views, R.id.cur_place, w.place);
        int curIcon = WeatherData.iconRes(ctx, w.icon);
        safeIcon(views, R.id.cur_icon, curIcon);
        // Shown if either bound is known; the missing one still goes through deg with null.
        if (w.hiF != null || w.loF != null) {
            safeText(views, R.id.cur_hilo, "H:" + WeatherData.deg(w.hiF) + "  L:" + WeatherData.deg(w.loF));
        }

        // Conditions line: "Updated HH:MM" = when the app last FETCHED.
        // "obs HH:MM" = when NWS observed. Show both so the user can see the
        // observation is hours stale vs. the app refreshed recently.
        String fetchedLabel = WeatherData.fetchedLabel(ctx);
        String obsLabel     = WeatherData.timeLabel(w.obsTime);
        // Priority is fetch time, then observation time, then the preformatted updatedAk, then
        // nothing. Example: fetched 14:05 and observed 12:53 gives "Updated 14:05 · obs 12:53" on
        // medium and large, but only "Updated 14:05" on small and thin.
        String updated;
        if (!fetchedLabel.isEmpty()) {
            updated = "Updated " + fetchedLabel;
        } else if (!obsLabel.isEmpty()) {
            updated = "Obs " + obsLabel;
        } else {
            updated = (w.updatedAk == null) ? "" : w.updatedAk;
        }
        if (!fetchedLabel.isEmpty() && !obsLabel.isEmpty() && layout != R.layout.widget_small && layout != R.layout.widget_thin) {
            updated = updated + " · obs " + obsLabel;
        }
        // An empty result leaves the layout's default text.
        if (!updated.isEmpty()) {
            safeText(views, R.id.cur_updated, updated);
        }

        StringBuilder sub = new StringBuilder();
        // Feels-like is added only when it differs from the air temperature; windChill -12 with
        // temp 5 adds "Feels " plus deg(-12), while equal values add nothing.
        if (w.windChillF != null && w.tempF != null && !w.windChillF.equals(w.tempF)) {
            sub.append("Feels ").append(WeatherData.deg(w.windChillF));
        }
        // The alert count joins any feels-like text with " · "; a count of 1 is singular ("⚠ 1
        // alert"), and 2 gives "⚠ 2 alerts".
        if (w.alerts != null && w.alerts > 0) {
            if (sub.length() > 0) sub.append(" · ");
            sub.append("⚠ ").append(w.alerts).append(w.alerts == 1 ? " alert" : " alerts");
        }
        // Written even when empty, which replaces the layout's default text.
        safeText(views, R.id.cur_sub, sub.toString());

        // Large layout: "coldest spot nearby" callout as plain text.
        if (large && w.coldestLine != null) {
            safeText(views, R.id.cur_coldest, w.coldestLine);
        }

        // Aurora enrichment: dial + chance + outlook, 5-stop strip.
        bindAurora(ctx, views, w, thin);

        // Small and thin stop here because rowSlots is 0 for them.
        if (rowSlots == 0) return;
        long now = System.currentTimeMillis();
        List<WeatherData.Hour> hours = w.hoursFrom(now);
        // Example: large has 6 slots; with 4 upcoming hours, slots 1-4 are filled and slots 5-6
        // become INVISIBLE.
        int shown = Math.min(rowSlots, hours.size());
        for (int i = 1; i <= rowSlots; i++) {
            try {
                if (i <= shown) {
                    WeatherData.Hour h = hours.get(i - 1);
                    views.setViewVisibility(H_BOX[i], android.view.View.VISIBLE);
                    views.setTextViewText(H_T[i], WeatherData.hourLabel(h.t));
                    safeIcon(views, H_I[i], WeatherData.iconRes(ctx, h.icon));
                    views.setTextViewText(H_V[i], WeatherData.deg(h.tempF));
                    // A precipitation chance under 10% is blanked and made INVISIBLE rather than
                    // GONE, so that view still takes its space in the slot.
                    if (h.pop >= 10) {
                        views.setTextViewText(H_P[i], h.pop + "%");
                        views.setViewVisibility(H_P[i], android.view.View.VISIBLE);
                    } else {
                        views.setTextViewText(H_P[i], "");
                        views.setViewVisibility(H_P[i], android.view.View.INVISIBLE);
                    }
                    boolean snowy = WeatherData.isSnowy(h.icon, h.shortF);
                    // The snow marker is GONE, not INVISIBLE, when the hour is not snowy.
                    views.setViewVisibility(H_S[i], snowy ? android.view.View.VISIBLE : android.view.View.GONE);
                } else {
                    // Preserve the slot width; hide the content, keep the box.
                    views.setViewVisibility(H_BOX[i], android.view.View.INVISIBLE);
                }
            } catch (Throwable ignored) { /* per-slot failure; keep going */ }
        }
    }

    /**
     * Alert banner — shown only when NWS reports at least one active alert.
     * Tapping opens the app on the first alert.
     * On widgets with no alerts (and on layouts with no banner), the banner
     * is hidden so the widget shows nothing extra.
     */
    private void bindAlertBanner(Context ctx, RemoteViews views, int widgetId, int layout) {
        // Reads the cache separately from bind, so the banner follows alertList while the subtitle
        // count in bind follows the alerts field.
        try {
            WeatherData w = WeatherData.fromCache(ctx);
            List<WeatherData.Alert> active = (w == null) ? null : w.alertList;
            if (active == null || active.isEmpty()) {
                views.setViewVisibility(R.id.alert_banner, android.view.View.GONE);
                return;
            }
            WeatherData.Alert top = active.get(0);
            boolean thin = (layout == R.layout.widget_thin);
            // Build the banner text. Thin omits the "until" suffix.
            String text = "⚠ " + top.event;
            // Extra alerts are summarized as a count: three active alerts show the first event
            // plus " +2".
            if (active.size() > 1) text = text + " +" + (active.size() - 1);
            String suffix = top.until == null ? "" : top.until.trim();
            // Thin shows only the event and count; other layouts append the trimmed until text
            // when it is not empty.
            if (!thin && !suffix.isEmpty()) text = text + " · " + suffix;
            views.setTextViewText(R.id.alert_banner, text);

            // Severity tint: Severe/Extreme get the severe background.
            boolean severe = "Extreme".equalsIgnoreCase(top.severity) || "Severe".equalsIgnoreCase(top.severity);
            views.setInt(R.id.alert_banner, "setBackgroundResource",
                    severe ? R.drawable.alert_banner_bg_severe : R.drawable.alert_banner_bg);
            views.setViewVisibility(R.id.alert_banner, android.view.View.VISIBLE);

            // Tap → open the app and deep-link the alert. The URI makes the
            // intent a discrete target; extras carry the index and id. The
            // requestCode is unique per widget id so multiple placements
            // don't overwrite each other's PendingIntents.
            Intent open = new Intent(ctx, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("alert_index", top.index);
            if (top.id != null && !top.id.isEmpty()) {
                open.putExtra("alert_id", top.id);
            }
            // The data URI makes intents for different alert indexes distinct when PendingIntents
            // are matched, since extras are not compared.
            open.setData(Uri.parse("fbxweather://alert/" + top.index));
            // Request code widgetId + 5000 keeps this PendingIntent apart from the root tap's,
            // which uses widgetId.
            views.setOnClickPendingIntent(R.id.alert_banner, PendingIntent.getActivity(ctx,
                    widgetId + 5000, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Throwable ignored) { /* banner is best-effort */ }
    }

    private static void safeText(RemoteViews views, int viewId, String text) {
        try { views.setTextViewText(viewId, text == null ? "" : text); } catch (Throwable ignored) {}
    }

    private static void safeIcon(RemoteViews views, int viewId, int res) {
        if (res == 0) return;   // resource missing on this build — keep existing image
        try { views.setImageViewResource(viewId, res); } catch (Throwable ignored) {}
    }

    /** Hide every aurora-only slot — used when there is no aurora data. */
    private static void hideAurora(RemoteViews views) {
        try { views.setViewVisibility(R.id.aurora_row,     android.view.View.GONE); } catch (Throwable ignored) {}
        try { views.setViewVisibility(R.id.kp_dial,        android.view.View.GONE); } catch (Throwable ignored) {}
        try { views.setViewVisibility(R.id.aurora_chance,  android.view.View.GONE); } catch (Throwable ignored) {}
        try { views.setViewVisibility(R.id.aurora_outlook, android.view.View.GONE); } catch (Throwable ignored) {}
    }

    /**
     * Called only when cache exists. Shows or hides the whole aurora block as a unit, then fills
     * the chance label, outlook line, Kp dial bitmap and up to five period labels.
     */
    private static void bindAurora(Context ctx, RemoteViews views, WeatherData w, boolean thin) {
        // Aurora = ANY aurora data (Kp / chance / outlook). Show fully when
        // present; hide fully when there's truly nothing.
        boolean any = (w.kp != null)
                || (w.auroraChance != null)
                || (w.auroraOutlook != null);
        if (!any) { hideAurora(views); return; }
        // Reveal the aurora block.
        try { views.setViewVisibility(R.id.aurora_row, android.view.View.VISIBLE); } catch (Throwable ignored) {}
        try { views.setViewVisibility(R.id.kp_dial,   android.view.View.VISIBLE); } catch (Throwable ignored) {}
        try { views.setViewVisibility(R.id.aurora_chance, android.view.View.VISIBLE); } catch (Throwable ignored) {}
        try { views.setViewVisibility(R.id.aurora_outlook, android.view.View.VISIBLE); } catch (Throwable ignored) {}

        // Chance line — prefer "<Level> now" when the current chance matches
        // a Good/Great level; otherwise "Tonight: <Level>" for a tonight
        // outlook; final fallback is the bare level + " viewing".
        String label;
        String level = w.auroraChance;
        if (level == null) {
            label = "Aurora";
        } else if (w.auroraChanceNow != null
                && w.auroraChanceNow.equals(level)
                && ("Good".equals(level) || "Great".equals(level))) {
            // Example: chance "Good" with now "Good" gives "Good now"; chance "Great" with now
            // "Good" and an outlook starting "Tonight" gives "Tonight: Great"; without that
            // outlook it gives "Great viewing".
            label = level + " now";
        } else if (w.auroraOutlook != null && w.auroraOutlook.startsWith("Tonight")) {
            label = "Tonight: " + level;
        } else {
            label = level + " viewing";
        }
        safeText(views, R.id.aurora_chance, label);
        try { views.setTextColor(R.id.aurora_chance, KpDial.chanceColor(level)); }
        catch (Throwable ignored) {}

        // Outlook text; append the current Kp if known and not already present.
        String outlook = (w.auroraOutlook == null) ? "" : w.auroraOutlook;
        // The Kp suffix is added only if the outlook does not already contain "now " + fmt(kp);
        // with no outlook the line becomes "Kp " + fmt(kp).
        if (w.kp != null) {
            String kpTag = "now " + KpDial.fmt(w.kp);
            if (outlook.isEmpty()) outlook = "Kp " + KpDial.fmt(w.kp);
            else if (!outlook.contains(kpTag)) outlook = outlook + " · " + kpTag;
        }
        safeText(views, R.id.aurora_outlook, outlook);

        // Live Kp dial — bitmap regenerated each bind so the needle tracks.
        // Thin uses a smaller dial.
        int dialDp = thin ? 36 : 52;
        // Scale render size by screen density.
        try {
            float dp = ctx.getResources().getDisplayMetrics().density;
            // Bitmap side is twice the dp size in pixels, floored at 128: density 2.0 gives
            // 52×2×2=208 for the normal dial and 144 for thin; density 1.0 thin gives 72, raised
            // to 128.
            int px = Math.max(128, Math.round(dialDp * dp * 2));   // 2× for sharpness
            Bitmap dial = KpDial.draw(w.kp, px);
            views.setImageViewBitmap(R.id.kp_dial, dial);
        } catch (Throwable ignored) {
            // If drawing or attaching the bitmap fails, the static kp_dial drawable is shown
            // instead.
            try { views.setImageViewResource(R.id.kp_dial, R.drawable.kp_dial); }
            catch (Throwable ignored2) {}
        }
        // On thin widgets, hide the hi/lo line so the aurora block dominates.
        if (thin && (w.auroraChance != null || w.auroraOutlook != null)) {
            try { views.setViewVisibility(R.id.cur_hilo, android.view.View.GONE); } catch (Throwable ignored) {}
        }

        // 5-stop strip.
        for (int i = 1; i <= 5; i++) {
            try {
                // Slots beyond the number of periods are GONE, so the strip shrinks instead of
                // reserving space.
                if (i <= w.auroraPeriods.size()) {
                    WeatherData.Period p = w.auroraPeriods.get(i - 1);
                    String lab = "";
                    if (p.tAk != null) lab = p.tAk;
                    String kpLab = (p.kp == null) ? "" : (" " + KpDial.fmt(p.kp));
                    // Time label plus formatted Kp, trimmed so a missing part leaves no stray
                    // space.
                    String text = (lab + kpLab).trim();
                    views.setTextViewText(AURORA_P[i], text);
                    views.setViewVisibility(AURORA_P[i], android.view.View.VISIBLE);
                    if (p.kp != null) {
                        int bandColor = KpDial.bandColor(p.kp.doubleValue());
                        // Forces the alpha byte to FF so the text is fully opaque whatever alpha
                        // bandColor carries; e.g. 0x80112233 becomes 0xFF112233.
                        int col = (bandColor & 0x00FFFFFF) | 0xFF000000;
                        views.setTextColor(AURORA_P[i], col);
                    }
                } else {
                    views.setViewVisibility(AURORA_P[i], android.view.View.GONE);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** Refresh weather; on completion, re-bind all widgets. Non-blocking. */
    public static void refreshAsync(Context ctx) { refreshAsync(ctx, false); }

    /**
     * Returns at once if a fetch is already running, so a call made meanwhile is dropped along
     * with its force flag. The thread captures the application context rather than the receiver's.
     */
    public static void refreshAsync(Context ctx, boolean force) {
        final Context app = ctx.getApplicationContext();
        if (!IN_FLIGHT.compareAndSet(false, true)) return;   // a fetch is already running
        new Thread(() -> {
            try { WeatherData.fetch(app, force); } catch (Throwable ignored) { }
            // Cleared even when fetch throws, because the catch above swallows the throw, and
            // cleared before redrawAll so the next call can start a fetch.
            IN_FLIGHT.set(false);
            try { redrawAll(app); } catch (Throwable ignored) { }
        }, "wx-refresh").start();
    }

    /** Cancel the old per-widget tick alarm if one exists. */
    static void cancelTickAlarm(Context ctx) {
        // Only cancels: FLAG_NO_CREATE returns null when no matching PendingIntent exists, so
        // nothing is created here. Target class, action and request code 7 must match the old
        // alarm's exactly for the lookup to find it.
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, WidgetMediumProvider.class);
            i.setAction(ACTION_TICK);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 7, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
            // Cancels both the alarm and the PendingIntent token itself.
            if (pi != null) { am.cancel(pi); pi.cancel(); }
        } catch (Throwable ignored) { }
    }
}
