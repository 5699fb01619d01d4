/*
 * A Capacitor plugin named StatifyDevice that gives the web layer haptic ticks, timer reminder
 * controls, system bar colours and a device snapshot. Nearly every method moves to the UI thread
 * with runOnUiThread and resolves the call there, so the two throttle timestamps are only touched
 * on that thread. Reminder scheduling, playback and status come from StatifyTimerReminder. The
 * permission flow turns its status string into either a runtime prompt or one of several settings
 * screens, and bar colours and layout data are passed to or read from MainActivity.
 */
package com.meldetia.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Haptics, timer reminders, system bar colours and device environment for the web layer. */
@CapacitorPlugin(
    name = "StatifyDevice",
    permissions = @Permission(alias = "timerNotifications", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class StatifyDevicePlugin extends Plugin {
    /**
     * Both start at -1000 so the first call always passes its throttle, since elapsedRealtime is
     * never negative.
     */
    private long lastSelectionTick = -1000L;
    private long lastTimerSettings = -1000L;

    /**
     * At most one haptic per 90 ms; calls inside that gap still resolve. For example, ticks at 0,
     * 50 and 100 ms give feedback at 0 and 100.
     */
    @PluginMethod
    public void selectionTick(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            long now = SystemClock.elapsedRealtime();
            if (now - lastSelectionTick >= 90) {
                lastSelectionTick = now;
                // Segment tick on API 34+, clock tick before.
                getBridge().getWebView().performHapticFeedback(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? HapticFeedbackConstants.SEGMENT_TICK
                        : HapticFeedbackConstants.CLOCK_TICK
                );
            }
            call.resolve();
        });
    }

    /**
     * Plays only when MainActivity reports a resumed, interactive, unlocked state; otherwise it
     * just resolves. Defaults are deadline now, vibrate on and sound off.
     */
    @PluginMethod
    public void timerTargetFeedback(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (MainActivity.timerFeedbackForeground()) {
                StatifyTimerReminder.playForeground(
                    getContext(),
                    call.getString("key"),
                    call.getLong("deadline", System.currentTimeMillis()),
                    call.getBoolean("vibrate", true),
                    call.getBoolean("sound", false)
                );
            }
            call.resolve();
        });
    }

    /**
     * Always enables both vibration and sound; syncTimerReminderModes reads them from the call
     * instead, defaulting each to false.
     */
    @PluginMethod
    public void syncTimerReminder(PluginCall call) {
        scheduleTimerReminder(call, true, true);
    }

    @PluginMethod
    public void syncTimerReminderModes(PluginCall call) {
        scheduleTimerReminder(
            call,
            call.getBoolean("vibrate", false),
            call.getBoolean("sound", false)
        );
    }

    /**
     * Passes key, deadline (0 when absent), title and body to StatifyTimerReminder.sync on the UI
     * thread, and resolves with its result as status.
     */
    private void scheduleTimerReminder(PluginCall call, boolean vibrate, boolean sound) {
        getActivity().runOnUiThread(() -> {
            String status = StatifyTimerReminder.sync(
                getContext(),
                call.getString("key"),
                call.getLong("deadline", 0L),
                call.getString("title"),
                call.getString("body"),
                vibrate,
                sound
            );
            call.resolve(new JSObject().put("status", status));
        });
    }

    /**
     * A repeat within 750 ms resolves without doing anything. Otherwise the reminder status picks
     * the path: a runtime request, the app or channel notification settings, App Info, or the
     * exact-alarm screen. Any other status resolves without opening anything.
     */
    @PluginMethod
    public void requestTimerReminderPermission(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            long now = SystemClock.elapsedRealtime();
            if (now - lastTimerSettings < 750) {
                call.resolve();
                return;
            }
            lastTimerSettings = now;
            String status = StatifyTimerReminder.status(getContext());
            // Ask at runtime only while Android can still show the prompt; otherwise open settings.
            if (
                "permission".equals(status)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ) {
                PermissionState permissionState = getPermissionState("timerNotifications");
                if (permissionState == PermissionState.PROMPT
                        || permissionState == PermissionState.PROMPT_WITH_RATIONALE) {
                    // The call is resolved later by timerNotificationPermissionResult.
                    requestPermissionForAlias("timerNotifications", call, "timerNotificationPermissionResult");
                    return;
                }
            }
            String packageName = getContext().getPackageName();
            Intent intent = null;
            // On API 33+ this is also reached once the prompt can no longer be shown, so it opens
            // the app's notification settings.
            if ("permission".equals(status) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else if ("channel".equals(status) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(
                        Settings.EXTRA_CHANNEL_ID,
                        StatifyTimerReminder.requestedChannel(getContext())
                    );
            } else if ("permission".equals(status) || "restricted".equals(status)) {
                // Older Android versions and restricted apps go to the App Info screen.
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + packageName));
            } else if ("exact-alarm".equals(status) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + packageName)
                );
            }
            // If the chosen screen cannot be started, App Info is tried next; the call is rejected
            // only when that fails too.
            if (intent != null) {
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException fallbackError) {
                    try {
                        getActivity().startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.parse("package:" + packageName))
                        );
                    } catch (ActivityNotFoundException e) {
                        call.reject("Reminder settings unavailable", e);
                        return;
                    }
                }
            }
            call.resolve();
        });
    }

    @PermissionCallback
    private void timerNotificationPermissionResult(PluginCall call) { call.resolve(); }

    @PluginMethod
    public void systemBars(PluginCall call) {
        // Checked before switching threads. "#1A2B3C" passes, while "#FFF", "#801A2B3C" or a
        // missing value is rejected, so Color.parseColor only ever sees six hex digits.
        String top = call.getString("top");
        String bottom = call.getString("bottom");
        // Only opaque #RRGGBB colours are passed on to Android's colour parser.
        if (
            top == null || bottom == null || !top.matches("#[0-9a-fA-F]{6}")
                || !bottom.matches("#[0-9a-fA-F]{6}")
        ) {
            call.reject("Expected opaque RGB colours");
            return;
        }
        // The overlay is set before the colours. drawBehindStatusBar defaults to false and persist
        // to true.
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).setStatusBarOverlay(
                call.getBoolean("drawBehindStatusBar", false)
            );
            ((MainActivity) getActivity()).setSystemBarColors(
                Color.parseColor(top),
                Color.parseColor(bottom),
                call.getBoolean("persist", true)
            );
            call.resolve();
        });
    }

    @PluginMethod
    public void environment(PluginCall call) {
        // The version fields come from BuildConfig, not from the package manager. layoutWindow
        // is the same dp snapshot pushed into the page. Raw pixel insets and imeVisible are added
        // only when root insets are available.
        getActivity().runOnUiThread(() -> {
            JSObject result = new JSObject();
            result.put("appVersion", BuildConfig.VERSION_NAME);
            result.put("versionCode", BuildConfig.VERSION_CODE);
            result.put("packageName", getContext().getPackageName());
            result.put("androidApi", Build.VERSION.SDK_INT);
            result.put("androidVersion", Build.VERSION.RELEASE);
            result.put("brand", Build.BRAND);
            result.put("model", Build.MODEL);
            result.put("fontScale", getContext().getResources().getConfiguration().fontScale);
            result.put(
                "density",
                getContext().getResources().getDisplayMetrics().density
            );
            result.put("layoutWindow", ((MainActivity) getActivity()).layoutWindow());
            PackageInfo webViewPackage =
                WebViewCompat.getCurrentWebViewPackage(getContext());
            if (webViewPackage != null) {
                result.put("webViewPackage", webViewPackage.packageName);
                result.put("webViewVersion", webViewPackage.versionName);
            }
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(
                getActivity().findViewById(android.R.id.content)
            );
            if (insets != null) {
                Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout()
                );
                JSObject device = new JSObject();
                device.put("leftPx", bars.left);
                device.put("topPx", bars.top);
                device.put("rightPx", bars.right);
                device.put("bottomPx", bars.bottom);
                result.put("insets", device);
                result.put("imeVisible", insets.isVisible(WindowInsetsCompat.Type.ime()));
            }
            call.resolve(result);
        });
    }
}
