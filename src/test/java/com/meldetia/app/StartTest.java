/*
 * Checks a cold start from the launcher: the four plugins are registered, the WebView and content
 * view carry the app's own types, launch colour, portrait orientation and 100 % text zoom, the
 * page is loaded from Capacitor's local server out of "public", and a fresh launch offers no
 * recovery.
 */
package com.meldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheBridgeOnTheBundledPage() throws Exception {
        MainActivity activity = Page.open().activity;
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[] {"StatifyPayments", "StatifyDevice", "StatifyUpdates", "StatifyFrontend"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
        WebView webView = bridge.getWebView();
        assertTrue(webView instanceof StatifyWebView);
        int launch = activity.getColor(R.color.statify_launch_background);
        assertEquals(launch, shadowOf(webView).getBackgroundColor());
        assertTrue(activity.findViewById(android.R.id.content).getBackground() instanceof SystemBarBackdrop);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(100, webView.getSettings().getTextZoom());

        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertEquals("public", bridge.getServerBasePath());
        // The local server is queried directly with a hand-built GET for the root, so the bundled
        // index is read without a real renderer.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get("https://localhost/"));
        assertTrue(read(page.getData()).contains("<main id=\"app\">"));

        MainActivity.LaunchPresentation launchBridge = (MainActivity.LaunchPresentation)
            shadowOf(webView).getJavascriptInterface("statifyNativeLaunch");
        // A first launch has no stopped task to recover.
        assertFalse(launchBridge.consumeRecovery());
    }

    /**
     * Only what the local server needs: a main-frame GET with no headers, no redirect and no
     * gesture.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the stream to its end as UTF-8 without closing it.
     */
    static String read(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
