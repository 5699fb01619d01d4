/*
 * Robolectric tests of the StatifyDevice plugin, driven through Page the way the web page calls it
 * and checked through Robolectric's shadows: haptic throttling, timer reminders that become an
 * exact alarm and a single notification in the background or vibration in front, the permission
 * flow for notifications and exact alarms, system bar colours, and the environment report. Each
 * test opens a fresh launch with exact alarms allowed.
 */
package com.meldetia.app;

import static com.meldetia.app.Page.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatifyDevicePluginTest {
    private Page page;
    private MainActivity activity;

    @Before
    public void open() {
        // Exact alarms must be allowed before the app starts so reminders can be scheduled by
        // default; one test turns it off later.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page = Page.open();
        activity = page.activity;
    }

    /**
     * Sends the call and runs the looper until it is answered.
     */
    private JSObject device(String method, JSObject options) {
        return page.call("StatifyDevice", method, options);
    }

    @Test
    public void selectionTickGivesOneHapticPer90Milliseconds() {
        ShadowView webView = shadowOf(activity.getBridge().getWebView());
        data(device("selectionTick", new JSObject()));
        // The first tick performs a haptic at once.
        assertEquals(26, webView.lastHapticFeedbackPerformed());
        // Resetting the shadow's record to -1 shows whether the next tick performs anything at
        // all.
        ReflectionHelpers.setField(webView, "hapticFeedbackPerformed", -1);
        ShadowLooper.idleMainLooper(89, TimeUnit.MILLISECONDS);
        data(device("selectionTick", new JSObject()));
        // 89 ms later the tick is swallowed; at 90 ms one gets through again.
        assertEquals(-1, webView.lastHapticFeedbackPerformed());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        data(device("selectionTick", new JSObject()));
        assertEquals(26, webView.lastHapticFeedbackPerformed());
    }

    private JSObject reminder(String key, long deadline, boolean vibrate) {
        // Sound is always off here, so only vibrate decides whether an alarm is kept.
        return device("syncTimerReminderModes", new JSObject().put("key", key).put("deadline", deadline)
            .put("title", "专注结束").put("body", "休息一下").put("vibrate", vibrate).put("sound", false));
    }

    @Test
    public void reminderInTheBackgroundIsNotifiedOnce() throws Exception {
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        long deadline = System.currentTimeMillis() + 1000;
        assertEquals("ready", data(reminder("focus-1", deadline, true)).getString("status"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm is set for exactly the deadline and its PendingIntent targets the
        // StatifyTimerReminder receiver.
        assertEquals(deadline, alarm.getTriggerAtMs());
        assertEquals(StatifyTimerReminder.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        page.controller.pause();
        // The deadline is wall-clock time, so real time is slept as well as the looper clock
        // advanced before the alarm fires.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The paused app posts a notification with id 4801 carrying the title and body from the
        // call.
        Notification shown = shadowOf(notifications).getNotification(4801);
        assertEquals("专注结束", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("休息一下", shown.extras.getString(Notification.EXTRA_TEXT));

        notifications.cancelAll();
        // Firing the same alarm again after clearing posts nothing, so each reminder notifies
        // once.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void reminderInFrontPlaysInsteadOfNotifying() throws Exception {
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertEquals("ready", data(device("syncTimerReminder", new JSObject().put("key", "focus-2")
            .put("deadline", System.currentTimeMillis() + 1000).put("title", "t").put("body", "b"))).getString("status"));
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Reaching the deadline while in front vibrates and leaves no alarm and no notification.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void reminderRulesForPastDeadlinesNoKeyNoModeAndDirectFeedback() {
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // A deadline already past schedules no alarm.
        data(reminder("late", System.currentTimeMillis() - 1000, true));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        long deadline = System.currentTimeMillis() + 60_000;
        data(reminder("focus-3", deadline, true));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        data(reminder("focus-3", deadline, false));
        // Re-syncing the same key with vibrate off removes its alarm.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        data(reminder("focus-3", deadline, true));
        // A sync without a key leaves no alarm scheduled.
        data(device("syncTimerReminderModes", new JSObject().put("deadline", deadline).put("vibrate", true)));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        data(reminder("focus-4", System.currentTimeMillis() + 60_000, true));
        JSObject feedback = new JSObject().put("key", "focus-4").put("deadline", System.currentTimeMillis());
        page.controller.pause();
        data(device("timerTargetFeedback", feedback));
        // Target feedback does not vibrate while the activity is paused, and does once it is
        // resumed.
        assertFalse(shadowOf(vibrator).isVibrating());
        page.controller.resume();
        data(device("timerTargetFeedback", feedback));
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void permissionPromptsThenOpensSettingsAndExactAlarmScreen() throws Exception {
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        String call = page.send("StatifyDevice", "requestTimerReminderPermission", new JSObject());
        // The prompt is shown off the main thread, so the loop waits up to 2000 rounds of 5 ms for
        // the permission request.
        for (int i = 0; i < 2000 && shadowOf(activity).getLastRequestedPermission() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        data(page.answer(call));
        // Drains any activities already started so later checks see only new ones.
        while (shadowOf(activity).getNextStartedActivity() != null) {}

        // After 750 ms, a second request with notifications still off opens the app's notification
        // settings for this package.
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        data(device("requestTimerReminderPermission", new JSObject()));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.meldetia.app.cntest", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        data(device("requestTimerReminderPermission", new JSObject()));
        // Called right after the previous request, it starts nothing; after another 750 ms it
        // opens the exact-alarm screen for this package.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        data(device("requestTimerReminderPermission", new JSObject()));
        Intent exact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:com.meldetia.app.cntest", exact.getDataString());
    }

    @Test
    public void systemBarsTakeOpaqueColoursOnly() {
        data(device("systemBars", new JSObject().put("top", "#1A2B3C").put("bottom", "#F0F0F0")));
        // The recorder from SystemBarBackdropTest captures each drawn rectangle, and the test
        // expects each entry to begin with its colour in 8-digit hex.
        SystemBarBackdropTest.Recorder canvas = new SystemBarBackdropTest.Recorder();
        SystemBarBackdrop backdrop = (SystemBarBackdrop) activity.findViewById(android.R.id.content).getBackground();
        // A 10 px inset makes draw paint two rectangles: the whole area in the top colour, then
        // the bottom strip.
        backdrop.bottomInset(10);
        backdrop.draw(canvas);
        assertTrue(canvas.rects.get(0).startsWith("ff1a2b3c "));
        assertTrue(canvas.rects.get(1).startsWith("fff0f0f0 "));
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
        // The dark top colour asks for light status bar icons off; the light bottom colour asks
        // for light navigation bar appearance on.
        assertFalse(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
        // The top colour is kept in the activity's preferences as fully opaque ARGB.
        assertEquals(0xff1a2b3c, activity.getPreferences(0).getInt("system-bar-top", 0));

        // A three-digit colour or a missing bottom colour rejects the call.
        assertFalse(device("systemBars", new JSObject().put("top", "#FFF").put("bottom", "#F0F0F0")).getBool("success"));
        assertFalse(device("systemBars", new JSObject().put("top", "#1A2B3C")).getBool("success"));
    }

    @Test
    public void environmentDescribesAppDeviceAndLayout() {
        JSObject environment = data(device("environment", new JSObject()));
        assertEquals("0.3.4", environment.getString("appVersion"));
        assertEquals(338, (int) environment.getInteger("versionCode"));
        assertEquals("com.meldetia.app.cntest", environment.getString("packageName"));
        // 35 is the API level Robolectric runs these tests at.
        assertEquals(35, (int) environment.getInteger("androidApi"));
        assertTrue(environment.getJSObject("layoutWindow").has("top"));
        assertTrue(environment.getJSObject("insets").has("bottomPx"));
        assertEquals("com.google.android.webview", environment.getString("webViewPackage"));
    }
}
