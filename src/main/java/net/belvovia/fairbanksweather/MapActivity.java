/*
 * Shows the station map page full-screen under a toolbar, keeping links within the map path inside
 * the WebView and handing every other link to the system. When the page asks for the device
 * position, the Chrome client answers at once if a location permission is already held. Otherwise
 * it stores the WebView's callback and origin and asks the user, and onRequestPermissionsResult
 * then answers that stored callback. The temperature unit preference is read once, at creation,
 * and passed on the page URL.
 */
package net.belvovia.fairbanksweather;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

/** In-app station map: loads the live /fairbanks-weather/map/ page in a WebView.
 *  The page's geolocation requests are answered after asking for the fine and
 *  coarse location permissions. A toolbar with a back button sits on top. */
public class MapActivity extends AppCompatActivity {
    static final String MAP_URL = "https://weather-maps.example/fairbanks-weather/map/";
    /**
     * Request code that ties the permission result back to the stored geolocation callback.
     */
    static final int REQ_LOC = 41;
    WebView web;
    /**
     * Set only while a permission dialog is pending; a second page prompt before the answer
     * replaces the first callback.
     */
    GeolocationPermissions.Callback pendingGeo;
    String pendingOrigin;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0A1016);  // dark background behind the page

        // Toolbar (app bar) with a back button.
        MaterialToolbar tb = new MaterialToolbar(this);
        tb.setTitle("Station map");
        tb.setNavigationIcon(android.R.drawable.ic_menu_revert);
        // Closes the screen outright rather than stepping back in the page history.
        tb.setNavigationOnClickListener(v -> finish());
        tb.setTitleTextColor(0xFFF2F8FB);
        root.addView(tb, new LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

        web = new WebView(this);
        WebSettings ws = web.getSettings();
        // Script, DOM storage and geolocation are switched on for the map page; geolocation
        // prompts reach the Chrome client below.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setGeolocationEnabled(true);
        web.setBackgroundColor(0xFF0A1016);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                // A URL with no host becomes an empty string, so it falls through to the external
                // branch instead of throwing.
                String host = u.getHost() == null ? "" : u.getHost();
                // Map pages stay in the WebView; everything else opens externally.
                if (host.equals("weather-maps.example") && u.getPath() != null
                        && u.getPath().startsWith("/fairbanks-weather/map")) return false;
                // A failure to open externally, such as no app for the scheme, is ignored;
                // returning true still stops the WebView from loading it.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback cb) {
                // Passing false for retain means the WebView doesn't remember the grant, so each
                // new prompt checks permission again.
                if (hasLocation()) { cb.invoke(origin, true, false); return; }
                pendingGeo = cb; pendingOrigin = origin;
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        SysBars.attach(this, root);

        // Pass the unit preference so the map shows temperatures in the user's unit.
        String unit = Prefs.celsius(this) ? "C" : "F";
        web.loadUrl(MAP_URL + "?unit=" + unit);
    }

    boolean hasLocation() {
        // Either permission is enough; coarse alone still lets the page get a position.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perm, int[] res) {
        super.onRequestPermissionsResult(code, perm, res);
        if (code == REQ_LOC && pendingGeo != null) {
            // Answers with the real outcome, so a denial reaches the page as a refusal; clearing
            // the callback stops a later result from invoking it twice.
            pendingGeo.invoke(pendingOrigin, hasLocation(), false);
            pendingGeo = null;
        }
    }

    @Override public void onBackPressed() {
        // Back first walks the WebView's history and leaves the screen only when there is none.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
