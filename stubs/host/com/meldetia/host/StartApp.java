/*
 * Starts the app in its host on these machines, Robolectric, the way the launcher does: it resolves
 * the launcher intent, starts MainActivity from it, brings it to resumed and gives its window the
 * focus that the activity in front has, then prints what the WebView loaded and which plugins the
 * bridge registered. Run: mvn -B -q test -Dtest=StartApp
 */
package com.meldetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;
import com.meldetia.app.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** The launcher's part: MainActivity started from the launcher intent, resumed and focused. */
    public static ActivityController<MainActivity> launch() {
        Device.prepare();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void start() {
        MainActivity activity = launch().get();
        Bridge bridge = activity.getBridge();
        System.out.println("Started " + activity.getComponentName().flattenToShortString() + ", focused " + activity.hasWindowFocus());
        System.out.println("WebView loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Server path " + bridge.getServerBasePath());
        System.out.println("Plugins " + ReflectionHelpers.<Map<?, ?>>getField(bridge, "plugins").keySet());
    }
}
