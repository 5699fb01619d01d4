/*
 * Robolectric tests of MainActivity that check the JavaScript it sends to the page and the Android
 * state it sets: window insets and the keyboard becoming content padding plus a layout object, the
 * static rules for the keyboard viewport, orientation and recent-task recovery, the back-button
 * sequence, and lifecycle events reaching the page. Helpers plant root insets in the view root by
 * reflection and read the last script the WebView evaluated.
 */
package com.meldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Gives the window the insets the device would report, as its root insets. */
    static void rootInsets(MainActivity activity, WindowInsets insets) {
        // Sets the view root's private mLastWindowInsets so the activity sees these as the
        // window's root insets when it asks for them.
        ReflectionHelpers.setField(activity.findViewById(android.R.id.content).getViewRootImpl(), "mLastWindowInsets", insets);
    }

    /**
     * Status bar 72 px at the top, navigation bar 48 px at the bottom; the keyboard's inset and
     * visibility vary by test.
     */
    static WindowInsets keyboard(int bottom, boolean visible) {
        return new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsetsIgnoringVisibility(WindowInsets.Type.statusBars(), Insets.of(0, 72, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom))
            .setVisible(WindowInsets.Type.ime(), visible).build();
    }

    static String lastScript(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void insetsAndKeyboardBecomeThePageLayout() throws Exception {
        MainActivity activity = Page.open().activity;
        View content = activity.findViewById(android.R.id.content);
        WindowInsets insets = keyboard(300, true);
        rootInsets(activity, insets);
        // Robolectric's WebView leaves its frame to a renderer it lacks: give it a device's size.
        ReflectionHelpers.setField(activity.getBridge().getWebView(), "mRight", 320);
        ReflectionHelpers.setField(activity.getBridge().getWebView(), "mBottom", 470);
        content.getRootView().dispatchApplyWindowInsets(insets);
        // The layout script is posted, so the looper must run before it can be read.
        ShadowLooper.idleMainLooper();

        // Only the navigation bar becomes padding; the status bar is left to the page through
        // layout.top.
        assertEquals(48, content.getPaddingBottom());
        assertEquals(0, content.getPaddingTop());
        String script = lastScript(activity);
        // The JSON is everything between the assignment and the first semicolon.
        JSObject layout = new JSObject(script.substring("window.statifyAndroidLayout=".length(), script.indexOf(';')));
        assertEquals(72, layout.getInt("top"));
        assertEquals(320, layout.getInt("width"));
        assertEquals(470, layout.getInt("height"));
        // 218 equals 470 − (300 − 48): the keyboard's 300 px less the 48 px already padded off for
        // the navigation bar.
        assertEquals(218, layout.getInt("keyboardTop"));
        assertTrue(script.contains("new CustomEvent('statify:android-layout',{detail:window.statifyAndroidLayout})"));
    }

    @Test
    public void layoutAndOrientationRules() {
        // Taking the arguments in order, 480 fits (2000 − (900 − 100)) / 2.5, and when the third
        // argument exceeds the second nothing is taken off, giving 2000 / 2.5 = 800.
        assertEquals(480f, MainActivity.keyboardViewportBottom(2000, 900, 100, 2.5f), 0f);
        assertEquals(800f, MainActivity.keyboardViewportBottom(2000, 50, 100, 2.5f), 0f);
        // Width 411 gives portrait; 600, a width of 0 or the boolean set leave orientation
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, MainActivity.screenOrientationFor(411, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, MainActivity.screenOrientationFor(600, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, MainActivity.screenOrientationFor(411, true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, MainActivity.screenOrientationFor(0, false));
        // A 200,000 ms gap counts; so does the flag with a zero time. A zero time, a first time
        // after the second, or a gap of 5 minutes plus 1 ms do not.
        assertTrue(MainActivity.resumesRecentTask(false, 1_000_000L, 1_200_000L));
        assertTrue(MainActivity.resumesRecentTask(true, 0L, 1_200_000L));
        assertFalse(MainActivity.resumesRecentTask(false, 0L, 1_200_000L));
        assertFalse(MainActivity.resumesRecentTask(false, 1_300_000L, 1_200_000L));
        assertFalse(MainActivity.resumesRecentTask(false, 1_000_000L, 1_000_000L + 5 * 60 * 1000L + 1));
    }

    @Test
    public void backHidesTheKeyboardThenAsksThePageThenWantsASecondPress() {
        MainActivity activity = Page.open().activity;
        WebView webView = activity.getBridge().getWebView();
        rootInsets(activity, keyboard(300, true));
        String before = lastScript(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With the keyboard up, back sends no new script to the page.
        assertEquals(before, lastScript(activity));

        rootInsets(activity, keyboard(0, false));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With the keyboard hidden, back asks the page first; an answer of "true" means the page
        // handled it and shows no toast.
        assertTrue(lastScript(activity).contains("window.statifySystemBack()"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, ShadowToast.shownToastCount());

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // An unhandled back shows the press-again toast.
        assertEquals("再按一次返回桌面", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // 2500 ms after the toast the window has closed, so this press only starts a new one.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // A second unhandled press 1500 ms after the first moves the task to the back without
        // finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesThePageAndARecentTaskIsRecoveredOnce() {
        Page page = Page.open();
        MainActivity activity = page.activity;
        // Registers a page listener for the "resume" event, whose answers pile up under this
        // callback id.
        String resume = page.send("StatifyPayments", "addListener", new JSObject().put("eventName", "resume"));
        page.call("StatifyFrontend", "status", new JSObject());
        page.controller.pause().resume();
        assertEquals("window.dispatchEvent(new Event('statify:timer-resume'))", lastScript(activity));
        page.controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // The pause and resume plus the new launcher intent give the listener two events.
        assertEquals(2, page.all(resume).size());

        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.fontScale = 1.3f;
        page.controller.configurationChange(configuration);
        // A font scale of 1.3 becomes a text zoom of 130, and the page is told the configuration
        // changed.
        assertEquals(130, activity.getBridge().getWebView().getSettings().getTextZoom());
        assertEquals("window.dispatchEvent(new Event('statify:configuration'))", lastScript(activity));

        page.controller.pause().stop();
        Page recovered = Page.open();
        MainActivity.LaunchPresentation launch = launch(recovered);
        // After a stop without finishing, the next launch offers recovery once, and only once.
        assertTrue(launch.consumeRecovery());
        assertFalse(launch.consumeRecovery());

        recovered.activity.finish();
        recovered.controller.pause().stop().destroy();
        // After a finish and destroy, a new launch offers no recovery.
        assertFalse(launch(Page.open()).consumeRecovery());
    }

    /**
     * The launch presentation object is what the activity registered as the page's
     * statifyNativeLaunch interface.
     */
    static MainActivity.LaunchPresentation launch(Page page) {
        return (MainActivity.LaunchPresentation) shadowOf(page.activity.getBridge().getWebView())
            .getJavascriptInterface("statifyNativeLaunch");
    }
}
