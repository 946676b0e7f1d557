/*
 * Fits a screen to the system bars: the window draws edge to edge and the root view is padded by
 * the status and navigation bar insets, so no content lies under the bars.
 */
package net.belvovia.fairbanksweather;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** System bar insets for the app's screens. */
final class SysBars {
    private SysBars() {}

    static void attach(Activity a, View root) {
        WindowCompat.setDecorFitsSystemWindows(a.getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, in) -> {
            Insets b = in.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(b.left, b.top, b.right, b.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
