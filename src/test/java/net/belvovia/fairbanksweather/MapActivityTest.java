package net.belvovia.fairbanksweather;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.ImageButton;

import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    final List<Boolean> answers = new ArrayList<>();

    static MapActivity open() { return Robolectric.buildActivity(MapActivity.class).setup().get(); }

    static boolean follow(MapActivity m, String url) {
        return shadowOf(m.web).getWebViewClient().shouldOverrideUrlLoading(m.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    void prompt(MapActivity m) {
        shadowOf(m.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://weather-maps.example", (origin, allow, retain) -> answers.add(allow));
    }

    @Test public void loadsTheMapInFahrenheitByDefault() {
        assertEquals(MapActivity.MAP_URL + "?unit=F", shadowOf(open().web).getLastLoadedUrl());
    }

    @Test public void mapLinksStayAndOthersGoToTheSystem() {
        MapActivity m = open();
        assertFalse(follow(m, "https://weather-maps.example/fairbanks-weather/map/station/PAFA"));
        assertNull(shadowOf(m).getNextStartedActivity());
        assertTrue(follow(m, "https://weather-maps.example/other/"));
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://weather-maps.example/other/", i.getDataString());
    }

    @Test public void geolocationIsAnsweredFromTheHeldPermission() {
        MapActivity m = open();
        shadowOf(m.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        prompt(m);
        assertEquals(List.of(true), answers);
        assertNull(shadowOf(m).getLastRequestedPermission());
    }

    @Test public void geolocationAsksThenAnswersWithTheResult() {
        String[] perms = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        MapActivity denied = open();
        prompt(denied);
        assertTrue(answers.isEmpty());
        assertEquals(MapActivity.REQ_LOC, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(MapActivity.REQ_LOC, perms, new int[]{-1, -1});
        MapActivity granted = open();
        prompt(granted);
        shadowOf(granted.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        granted.onRequestPermissionsResult(MapActivity.REQ_LOC, perms, new int[]{0, -1});
        granted.onRequestPermissionsResult(MapActivity.REQ_LOC, perms, new int[]{0, -1});
        assertEquals(List.of(false, true), answers);
    }

    @Test public void backWalksThePageHistoryThenLeaves() {
        MapActivity m = open();
        shadowOf(m.web).setCanGoBack(true);
        m.onBackPressed();
        assertEquals(1, shadowOf(m.web).getGoBackInvocations());
        assertFalse(m.isFinishing());
        shadowOf(m.web).setCanGoBack(false);
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test public void toolbarArrowClosesTheScreen() {
        MapActivity m = open();
        ViewGroup root = (ViewGroup) ((ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0);
        MaterialToolbar tb = (MaterialToolbar) root.getChildAt(0);
        for (int i = 0; i < tb.getChildCount(); i++) {
            if (tb.getChildAt(i) instanceof ImageButton) tb.getChildAt(i).performClick();
        }
        assertTrue(m.isFinishing());
    }
}
