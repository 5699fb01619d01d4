/*
 * Hosts the Capacitor bridge WebView. At load time it serves either an on-disk frontend directory
 * from FrontendRuntime or the bundled "public" assets. A trial frontend is watched by a 45-second
 * timer that calls failBoot and reloads when it fires, and only foreground time counts because
 * onPause stores the time left and onResume reposts it. Window insets, system bar colours and the
 * keyboard area become a layout object pushed into the page as script. Back presses go first to
 * the page, and a timestamp written on pause and read in onCreate decides whether a launch counts
 * as recovering a recent task.
 */
package com.meldetia.app;

import android.app.KeyguardManager;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.io.File;
import java.lang.ref.WeakReference;

public class MainActivity extends BridgeActivity {
    /**
     * Activity-preferences key holding the wall-clock time of the last pause that was not a
     * finish; onResume removes it, so it only survives while the app stays in the background.
     */
    private static final String BACKGROUNDED_AT = "last-background-at";
    /**
     * Five minutes in milliseconds: the longest background gap that still counts as resuming a
     * recent task.
     */
    private static final long RECENT_BACKGROUND_MS = 5 * 60 * 1000L;
    private static final int LARGE_SCREEN_WIDTH_DP = 600;
    private Toast exitToast;
    private long exitArmedAt = 0L;
    private boolean backPending = false;
    private SystemBarBackdrop systemBarBackdrop;
    private boolean drawBehindStatusBar = true;
    /**
     * Main-looper handler for frontendTimeout; reloadFrontend, onResume and onPause all remove or
     * post this same Runnable, so at most one timeout is pending in normal use.
     */
    private final Handler frontendWatchdog = new Handler(Looper.getMainLooper());
    private long frontendStarted;
    /**
     * Watchdog budget still unspent, in ms. onPause subtracts foreground time, so it can reach
     * zero or go negative; for example, a pause 30 s after start leaves 15000.
     */
    private long frontendRemaining = 45_000L;
    private boolean recoveringRecentTask;
    /**
     * Static weak reference to the currently resumed instance, read by timerFeedbackForeground;
     * onPause clears it only if it still points at this instance.
     */
    private static WeakReference<MainActivity> resumedActivity = new WeakReference<>(null);
    /**
     * Acts only while the runtime reports a trial. failBoot runs before activeDirectory is read,
     * so the reload uses the directory chosen after the rollback. Any exception is logged and
     * dropped so the main-thread handler never throws.
     */
    private final Runnable frontendTimeout = () -> {
        try {
            FrontendRuntime runtime = FrontendRuntime.get(this);
            if (!runtime.trial()) return;
            runtime.failBoot();
            reloadFrontend(runtime.activeDirectory());
        } catch (Exception ignored) {
            Log.w("StatifyFrontend", "RESOURCE_ROLLBACK_FAILED");
        }
    };

    /**
     * Restarts the watchdog with a full 45 s budget, then points the bridge at the directory, or
     * at the bundled "public" assets when directory is null. removeCallbacks runs first so an
     * older timeout cannot fire as well.
     */
    void reloadFrontend(File directory) {
        frontendWatchdog.removeCallbacks(frontendTimeout);
        frontendRemaining = 45_000L;
        frontendStarted = SystemClock.elapsedRealtime();
        frontendWatchdog.postDelayed(frontendTimeout, frontendRemaining);
        if (directory == null) {
            getBridge().setServerAssetPath("public");
            return;
        }
        getBridge().setServerBasePath(directory.getAbsolutePath());
    }

    /**
     * Chooses the server path on bridgeBuilder before super.load. If FrontendRuntime throws,
     * activeFrontend stays null and the built-in assets are served.
     */
    @Override protected void load() {
        File activeFrontend = null;
        try {
            activeFrontend = FrontendRuntime.get(this).activeDirectory();
        } catch (Exception ignored) {
            Log.w("StatifyFrontend", "RESOURCE_BUILTIN_FALLBACK");
        }
        // Removes any serverBasePath stored in Capacitor's WebView settings preferences,
        // synchronously via commit, before the path for this load is set.
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit()
            .remove("serverBasePath")
            .commit();
        bridgeBuilder.setServerPath(activeFrontend == null
            ? new com.getcapacitor.ServerPath(com.getcapacitor.ServerPath.PathType.ASSET_PATH, "public")
            : new com.getcapacitor.ServerPath(
                com.getcapacitor.ServerPath.PathType.BASE_PATH,
                activeFrontend.getAbsolutePath()
            ));
        // Only registers the launch bridge if the WebView already exists. The page then reads
        // recoveringRecentTask through statifyNativeLaunch.
        WebView preloadedWebView = findViewById(com.getcapacitor.android.R.id.webview);
        if (preloadedWebView != null) {
            preloadedWebView.addJavascriptInterface(
                new LaunchPresentation(recoveringRecentTask),
                "statifyNativeLaunch"
            );
        }
        super.load();
    }

    /**
     * One-shot flag exposed to JavaScript: consumeRecovery returns the stored value and clears it,
     * so only the first call can see true. It is synchronized because JavascriptInterface methods
     * run off the UI thread.
     */
    static public final class LaunchPresentation {
        private boolean recovering;

        LaunchPresentation(boolean recovering) { this.recovering = recovering; }

        @JavascriptInterface public synchronized boolean consumeRecovery() {
            boolean value = recovering;
            recovering = false;
            return value;
        }
    }

    /**
     * No-op when the value is unchanged. Otherwise requests insets again, so the listener set up
     * in onCreate recomputes the top padding and republishes the layout.
     */
    public void setStatusBarOverlay(boolean enabled) {
        if (drawBehindStatusBar == enabled) return;
        drawBehindStatusBar = enabled;
        ViewCompat.requestApplyInsets(findViewById(android.R.id.content));
    }

    /**
     * Subtracts the part of the keyboard inset that lies above the system-bar inset from the pixel
     * height, clamped at zero, then converts to dp. For example, height 2000, keyboardBottom 900,
     * systemBottom 100 and density 2.5 give 800 obscured, so the result is 1200 / 2.5 = 480.
     */
    static float keyboardViewportBottom(int height, int keyboardBottom,
        int systemBottom, float density
    ) {
        // Height in dp of the WebView area left visible above the keyboard.
        int obscuredBottom = Math.max(0, keyboardBottom - systemBottom);
        return Math.max(0, height - obscuredBottom) / density;
    }

    /**
     * Builds the layout snapshot in dp. It returns an empty object while root insets are not yet
     * available, and publishLayoutWindow treats that as nothing to send.
     */
    JSObject layoutWindow() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(
            findViewById(android.R.id.content)
        );
        JSObject out = new JSObject();
        if (insets == null) return out;
        Insets bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
        );
        // Read while ignoring visibility, so the reported top offset keeps the status-bar height
        // even when the bar is hidden.
        Insets status = insets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.statusBars()
                | WindowInsetsCompat.Type.displayCutout()
        );
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        WebView webView = getBridge().getWebView();
        float density = getResources().getDisplayMetrics().density;
        // Only the top edge is reported; the other sides are always zero.
        out.put("top", drawBehindStatusBar ? status.top / density : 0);
        out.put("right", 0);
        out.put("bottom", 0);
        out.put("left", 0);
        // Width, height and keyboardTop are added only after the WebView has a laid-out size. The
        // keyboard inset counts only while the IME is visible; otherwise keyboardTop is the full
        // height.
        if (webView.getWidth() > 0 && webView.getHeight() > 0) {
            out.put("width", webView.getWidth() / density);
            out.put("height", webView.getHeight() / density);
            out.put("keyboardTop", keyboardViewportBottom(
                webView.getHeight(),
                insets.isVisible(WindowInsetsCompat.Type.ime()) ? ime.bottom : 0,
                bars.bottom,
                density
            ));
        }
        return out;
    }

    /**
     * Sets window.statifyAndroidLayout, writes its top value in px to the --android-safe-top CSS
     * variable, and dispatches statify:android-layout with the object as detail, then a resize
     * event.
     */
    private void publishLayoutWindow() {
        JSObject layout = layoutWindow();
        if (!layout.has("top")) return;
        getBridge().getWebView().evaluateJavascript(
            "window.statifyAndroidLayout=" + layout +
            ";document.documentElement.style.setProperty('--android-safe-top',"
            + "window.statifyAndroidLayout.top+'px');"
            + "window.dispatchEvent(new CustomEvent('statify:android-layout',"
            + "{detail:window.statifyAndroidLayout}));"
            + "window.dispatchEvent(new Event('resize'))",
            null
        );
    }

    /**
     * isInMultiWindowMode is only checked from API 24. setRequestedOrientation is called only when
     * the value differs, so repeated calls change nothing.
     */
    private void applyScreenOrientation(android.content.res.Configuration configuration) {
        boolean freeformWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && isInMultiWindowMode();
        int orientation = screenOrientationFor(
            configuration.smallestScreenWidthDp,
            freeformWindow
        );
        if (getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
    }

    /**
     * True if there is saved state, or if the recorded background time is non-zero, not in the
     * future, and at most 5 minutes old. For example, 1,000,000 then now 1,200,000 gives 200 s, so
     * true; 0 means no time was recorded.
     */
    static boolean resumesRecentTask(boolean savedStatePresent, long backgroundedAt, long now) {
        return savedStatePresent || (backgroundedAt > 0
            && now >= backgroundedAt
            && now - backgroundedAt <= RECENT_BACKGROUND_MS);
    }

    /**
     * For example, 411 dp outside multi-window gives portrait. The 600 dp bound is exclusive, so
     * exactly 600 gives unspecified.
     */
    static int screenOrientationFor(int smallestWidthDp, boolean freeformWindow) {
        // Narrow screens lock to portrait; wide screens, multi-window and an unknown
        // width of zero leave the orientation unspecified.
        return smallestWidthDp != 0 && smallestWidthDp < LARGE_SCREEN_WIDTH_DP && !freeformWindow
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public void setSystemBarColors(int top, int bottom) {
        setSystemBarColors(top, bottom, true);
    }

    /**
     * Paints both colours on a SystemBarBackdrop set as the content background on the first call
     * and updated later. persist false, as used at launch, leaves the stored colours untouched.
     */
    public void setSystemBarColors(int top, int bottom, boolean persist) {
        View content = findViewById(android.R.id.content);
        if (systemBarBackdrop == null) {
            systemBarBackdrop = new SystemBarBackdrop(top, bottom);
            content.setBackground(systemBarBackdrop);
        } else {
            systemBarBackdrop.colors(top, bottom);
        }
        // Below API 35 the window bar colours are set transparent so the backdrop behind them
        // shows through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        // Turns off the system contrast scrim from API 29 so the chosen colours show as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(getWindow(), content);
        // Luminance above 0.179 selects dark bar icons: white (1.0) gets dark icons, black (0.0)
        // light ones. The bottom colour is judged separately for the navigation bar.
        controller.setAppearanceLightStatusBars(
            ColorUtils.calculateLuminance(top) > 0.179
        );
        controller.setAppearanceLightNavigationBars(
            ColorUtils.calculateLuminance(bottom) > 0.179
        );
        // Written asynchronously with apply, under activity-preferences keys.
        if (persist) {
            getPreferences(MODE_PRIVATE).edit()
                .putInt("system-bar-top", top)
                .putInt("system-bar-bottom", bottom)
                .apply();
        }
    }

    /**
     * True only while an instance is resumed, the screen is interactive and the keyguard is
     * unlocked.
     */
    static boolean timerFeedbackForeground() {
        MainActivity activity = resumedActivity.get();
        return activity != null
            && activity.getSystemService(PowerManager.class).isInteractive()
            && !activity.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Computed first, while the BACKGROUNDED_AT written by the last onPause is still stored,
        // since onResume removes it.
        recoveringRecentTask = resumesRecentTask(
            savedInstanceState != null,
            getPreferences(MODE_PRIVATE).getLong(BACKGROUNDED_AT, 0L),
            System.currentTimeMillis()
        );
        applyScreenOrientation(getResources().getConfiguration());
        // Plugins are registered before super.onCreate so the bridge it builds includes them.
        registerPlugin(StatifyPaymentsPlugin.class);
        registerPlugin(StatifyDevicePlugin.class);
        registerPlugin(StatifyUpdatesPlugin.class);
        registerPlugin(StatifyFrontendPlugin.class);
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        // The launch colour fills the WebView and both bars, without persisting, so loading shows
        // one uniform colour.
        int launch = getColor(R.color.statify_launch_background);
        webView.setBackgroundColor(launch);
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Text zoom follows the system font scale: fontScale 1.15 gives 115.
        // onConfigurationChanged applies it again.
        webView.getSettings().setTextZoom(
            Math.round(getResources().getConfiguration().fontScale * 100)
        );
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            // Keep the WebView from darkening page content on its own.
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), false);
        }

        // Draws edge to edge; the insets listener below applies padding itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View content = findViewById(android.R.id.content);
        setSystemBarColors(launch, launch, false);
        // Pads left, right and bottom by the bar and cutout insets, and pads the top only when not
        // drawing behind the status bar. systemBarBackdrop is non-null here because
        // setSystemBarColors ran just above. Publishing is posted so it reads the layout after the
        // padding is applied, and returning CONSUMED stops children applying the insets again.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
            );
            int bottom = bars.bottom;
            int topPadding = drawBehindStatusBar ? 0 : bars.top;
            view.setPadding(bars.left, topPadding,
                bars.right, bottom);
            systemBarBackdrop.bottomInset(bottom);
            view.post(this::publishLayoutWindow);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(content);

        // An open keyboard is hidden first. After that, a press is ignored while an earlier page
        // query is still pending. The page's statifySystemBack hook is asked next, and if it does
        // not handle the press, a second press within 2000 ms sends the task to the back without
        // finishing; otherwise the exit is armed and a prompt toast shown.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                WindowInsetsCompat insets =
                    ViewCompat.getRootWindowInsets(content);
                if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    WindowCompat.getInsetsController(getWindow(), content)
                        .hide(WindowInsetsCompat.Type.ime());
                    exitArmedAt = 0L;
                    return;
                }
                if (backPending) return;
                backPending = true;
                // The callback value is the JSON serialization of the result, so only a returned
                // boolean true matches "true"; a missing hook yields false.
                webView.evaluateJavascript("typeof window.statifySystemBack === 'function' ? window.statifySystemBack() : false", value -> {
                    backPending = false;
                    // The result can arrive after the activity has started finishing; it is
                    // ignored then.
                    if (isFinishing() || isDestroyed()) return;
                    if ("true".equals(value)) { exitArmedAt = 0L; return; }
                    long now = SystemClock.elapsedRealtime();
                    if (exitArmedAt != 0L && now - exitArmedAt <= 2_000L) {
                        if (exitToast != null) exitToast.cancel();
                        moveTaskToBack(true);
                        return;
                    }
                    exitArmedAt = now;
                    if (exitToast != null) exitToast.cancel();
                    exitToast = Toast.makeText(MainActivity.this, "再按一次返回桌面", Toast.LENGTH_SHORT);
                    exitToast.show();
                });
            }
        });
    }

    /**
     * Marks this instance as resumed, notifies the page with statify:timer-resume, clears the
     * background timestamp and rechecks orientation. It then reposts the watchdog with the
     * remaining budget, at least 1 ms, so an exhausted budget fires at once.
     */
    @Override public void onResume() {
        super.onResume();
        resumedActivity = new WeakReference<>(this);
        if (getBridge() != null) {
            getBridge().getWebView().evaluateJavascript(
                "window.dispatchEvent(new Event('statify:timer-resume'))",
                null
            );
        }
        getPreferences(MODE_PRIVATE).edit().remove(BACKGROUNDED_AT).apply();
        applyScreenOrientation(getResources().getConfiguration());
        frontendStarted = SystemClock.elapsedRealtime();
        frontendWatchdog.postDelayed(frontendTimeout, Math.max(1L, frontendRemaining));
    }

    @Override public void onPause() {
        if (resumedActivity.get() == this) resumedActivity.clear();
        // A finishing activity records no timestamp, so its next launch is not treated as
        // recovery. commit writes synchronously.
        if (!isFinishing()) {
            getPreferences(MODE_PRIVATE).edit()
                .putLong(BACKGROUNDED_AT, System.currentTimeMillis())
                .commit();
        }
        frontendWatchdog.removeCallbacks(frontendTimeout);
        // Charges the foreground time since the last start or resume against the budget; the max
        // guards against a negative span.
        frontendRemaining -= Math.max(0, SystemClock.elapsedRealtime() - frontendStarted);
        exitArmedAt = 0L;
        if (exitToast != null) exitToast.cancel();
        super.onPause();
    }

    /**
     * Rechecks orientation and text zoom for the new configuration, then tells the page with
     * statify:configuration.
     */
    @Override public void onConfigurationChanged(android.content.res.Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyScreenOrientation(configuration);
        getBridge().getWebView().getSettings().setTextZoom(Math.round(configuration.fontScale * 100));
        getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new Event('statify:configuration'))",
            null
        );
    }
}
