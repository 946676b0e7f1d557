/*
 * Turns a Kp reading into what the dial shows: a viewing-chance label and its colour, a
 * one-decimal number string, a band colour, and a newly drawn square bitmap. draw clamps the value
 * to 0–9 and maps it linearly onto a 240° arc that starts at 150°. It paints a faint track, then
 * the zone arcs, then rounded end caps, then the needle, the number from fmt and a caption. Every
 * method is static and keeps no state, so calls can come in any order, and chance feeds
 * chanceColor through its label string.
 */
package net.belvovia.fairbanksweather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;

/** Renders the auroral Kp dial as a Bitmap, usable in RemoteViews widgets and in the app.
 *  Speedometer style: coloured band ring, needle and the numeric Kp value. */
public final class KpDial {
    /**
     * Only static methods; no instances are made.
     */
    private KpDial() {}

    /** Viewing chance label from the latest Kp, or null when there is no reading. */
    public static String chance(Double kp) {
        if (kp == null) return null;
        // Thresholds are checked in rising order, so each test needs only its upper bound: 1.9
        // gives Low, 2 and 3.4 give Fair, 3.5 and 4.9 give Good, and 5 and up give Great.
        if (kp < 2) return "Low";
        if (kp < 3.5) return "Fair";
        if (kp < 5) return "Good";
        return "Great";
    }
    /**
     * Matches the exact labels from chance; Low, null and any other string all get the same
     * fallback colour.
     */
    public static int chanceColor(String label) {
        if (label == null) return 0xFFC5D4E8;
        switch (label) {
            case "Great": return 0xFFFF9AE3;
            case "Good":  return 0xFFD4FF6A;
            case "Fair":  return 0xFFB8FFC4;
            default:      return 0xFFC5D4E8;
        }
    }

    public static String fmt(Double kp) {
        if (kp == null) return "—";
        // Rounds to one decimal first, so 3.96 becomes 4.0 and prints as "4", while 3.33 prints as
        // "3.3"; Locale.US keeps a dot as the separator whatever the device locale.
        double r = Math.round(kp * 10.0) / 10.0;
        if (Math.abs(r - Math.rint(r)) < 0.05) return String.valueOf((int) Math.rint(r));
        return String.format(Locale.US, "%.1f", r);
    }

    /** Band colour for a Kp value, green when quiet through red and magenta in storms. */
    public static int bandColor(double kp) {
        // Uses the same breakpoints and colours as the zones in draw, so a value's colour matches
        // the arc segment under the needle.
        if (kp < 2) return 0xFF22C55E;
        if (kp < 3) return 0xFF4ADE80;
        if (kp < 3.5) return 0xFFA3E635;
        if (kp < 4) return 0xFFFACC15;
        if (kp < 5) return 0xFFF59E0B;
        if (kp < 6) return 0xFFF97316;
        if (kp < 7) return 0xFFEF4444;
        if (kp < 8) return 0xFFDC2626;
        return 0xFFC026D3;
    }

    /**
     * Draw the dial into a square bitmap of the given pixel size.
     *
     * <p>The arc sweeps a 240° gauge (150° → 390°), mapping Kp 0-9 to the arc,
     * split into coloured severity bands. A white needle marks the current value,
     * with the number and a "Kp" caption in the middle.
     *
     * @param kp   the Kp value (clamped to [0,9]), or null for no reading.
     * @param size the square pixel size of the output bitmap.
     * @return a new ARGB_8888 Bitmap.
     */
    public static Bitmap draw(Double kp, int size) {
        // Without a reading (kp == null) the dial shows the band ring with no
        // needle and an em-dash in place of the number.
        float v = (kp == null) ? 0f : (float) Math.max(0, Math.min(9, kp));
        boolean have = (kp != null);
        // A new bitmap is made on every call; size must be positive, because createBitmap rejects
        // zero or negative dimensions.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = size / 2f, cy = size * 0.58f;              // centre sits below the middle of the bitmap
        float sw = size * 0.11f;                              // arc stroke width
        // With the centre at 0.58 of the height, the arc's top edge sits at 0.58 − 0.38 − 0.055 =
        // 0.145 of the size and its ends, at 150° and 30°, sit at 0.58 + 0.19 = 0.77, leaving room
        // below for the caption.
        float r = size * 0.38f;
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);

        // Background track — the full 240° gauge.
        Paint trk = new Paint(Paint.ANTI_ALIAS_FLAG);
        trk.setStyle(Paint.Style.STROKE);
        trk.setStrokeCap(Paint.Cap.ROUND);
        trk.setStrokeWidth(sw);
        trk.setColor(0x33202A36);
        // Angles run clockwise from the 3 o'clock direction, so 150° is lower left and the 240°
        // sweep ends at 390°, the same as 30°, lower right.
        c.drawArc(oval, 150f, 240f, false, trk);

        // Severity bands, one arc per Kp zone: 0–2, 2–3, 3–3.5, 3.5–4, 4–5,
        // 5–6, 6–7, 7–8 and 8–9, each in the colour of its upper bound.
        float[] bandsK = {0, 2, 3, 3.5f, 4, 5, 6, 7, 8, 9};
        int[] bandC = {
            0xFF22C55E, 0xFF22C55E, 0xFF4ADE80, 0xFFA3E635, 0xFFFACC15, 0xFFF59E0B,
            0xFFF97316, 0xFFEF4444, 0xFFDC2626, 0xFFC026D3,
        };
        Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
        band.setStyle(Paint.Style.STROKE);
        band.setStrokeCap(Paint.Cap.BUTT);
        band.setStrokeWidth(sw);
        // Zone i is drawn in bandC[i + 1]; zone 3–3.5 starts at 150 + 240·3/9 = 230° and ends at
        // 243.33°, a 13.33° sweep. Butt caps keep neighbouring zones from overlapping at their
        // seams.
        for (int i = 0; i < bandC.length - 1; i++) {
            float s0 = 150f + 240f * (bandsK[i] / 9f);
            float s1 = 150f + 240f * (bandsK[i + 1] / 9f);
            band.setColor(bandC[i + 1]);
            c.drawArc(oval, s0, s1 - s0, false, band);
        }

        // Rounded caps at both ends of the gauge, in the first and last band colours.
        band.setStrokeCap(Paint.Cap.ROUND);
        band.setColor(bandC[1]);
        // Evaluates to 4.8°: short round-capped arcs laid over each end of the gauge, so only the
        // outer ends look rounded.
        float act = Math.min(8f, 0.6f * 8f);
        c.drawArc(oval, 150f, act, false, band);
        band.setColor(bandC[9]);
        c.drawArc(oval, 390f - act, act, false, band);

        // Needle — white line across the band ring, from just inside it to just
        // outside, with a dot at the tip. Only drawn when there is a Kp reading.
        if (have) {
            // Uses the clamped v, so a reading above 9 pins the needle at 390°; Kp 4.5 gives 270°,
            // which points straight up because canvas y grows downward.
            double ang = Math.toRadians(150 + (v / 9f) * 240);
            // The ring's edges lie at r ± 0.5·sw, so the needle starts 0.65·sw inside the inner
            // edge and ends 0.35·sw beyond the outer edge.
            float inner = r - 1.15f * sw;
            float outer = r + 0.85f * sw;
            float nx1 = cx + (float) Math.cos(ang) * inner;
            float ny1 = cy + (float) Math.sin(ang) * inner;
            float nx2 = cx + (float) Math.cos(ang) * outer;
            float ny2 = cy + (float) Math.sin(ang) * outer;
            Paint nd = new Paint(Paint.ANTI_ALIAS_FLAG);
            nd.setStyle(Paint.Style.STROKE);
            nd.setStrokeCap(Paint.Cap.ROUND);
            // Stroke and dot sizes scale with the bitmap but never go below 3 px.
            nd.setStrokeWidth(Math.max(3, size * 0.035f));
            nd.setColor(Color.WHITE);
            c.drawLine(nx1, ny1, nx2, ny2, nd);
            Paint nd2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            nd2.setColor(Color.WHITE);
            c.drawCircle(nx2, ny2, Math.max(3, size * 0.03f), nd2);
        }

        // Kp number — white, big; "—" without a reading.
        Paint np = new Paint(Paint.ANTI_ALIAS_FLAG);
        np.setColor(Color.WHITE);
        np.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        np.setTextAlign(Paint.Align.CENTER);
        np.setTextSize(size * 0.28f);
        float ty = cy + size * 0.02f;
        // The text uses the raw kp rather than v, so a reading outside 0–9 prints unclamped; the
        // baseline sits just below the centre, so the digits rise into the middle of the ring.
        c.drawText(have ? fmt(kp) : "—", cx, ty, np);

        // "Kp" label beneath the number — soft-muted, crisp bold.
        Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
        lp.setColor(0xFFD8E8F2);
        lp.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        lp.setTextAlign(Paint.Align.CENTER);
        // Caption height equals the arc stroke width, 0.11 of the size.
        lp.setTextSize(sw);
        c.drawText("Kp", cx, cy + size * 0.16f, lp);

        return bmp;
    }
}
