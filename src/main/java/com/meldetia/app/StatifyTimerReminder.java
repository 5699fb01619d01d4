/*
 * Schedules and delivers one timer reminder at a time, keeping all state in one SharedPreferences
 * file: the requested mode, the scheduled key, mode and route, and the last delivered key. `sync`
 * stores the request, computes a readiness string, and arms two paths: an in-process Handler
 * callback, plus an AlarmManager broadcast back to this receiver when notifications can be shown.
 * Whichever path claims the key first delivers it. Inside the 1.5 s window after the deadline,
 * with the app reporting timer feedback in the foreground, delivery is direct vibration and
 * ringtone; otherwise it is a notification. `claim` makes each key deliver once, and `cancel`
 * removes every pending path.
 */
package com.meldetia.app;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class StatifyTimerReminder extends BroadcastReceiver {
    /**
     * Doubles as the preferences file name and as the base notification channel id.
     */
    static final String CHANNEL = "fixed-timer-reminders";
    private static final int NOTIFICATION_ID = 4801;
    private static final int ALARM_ID = 4802;
    /**
     * Mode bits: 0 none, 1 vibrate, 2 sound, 3 both.
     */
    private static final int VIBRATE = 1;
    private static final int SOUND = 1 << 1;
    /**
     * Direct feedback is played only when at most this many milliseconds have passed since the
     * deadline.
     */
    private static final long FOREGROUND_WINDOW_MS = 1_500L;
    /**
     * Alternating off/on durations: wait 0 ms, vibrate 400, pause 100, vibrate 400; the amplitudes
     * below pair with them, 0 for off and 255 for on.
     */
    private static final long[] FOREGROUND_VIBRATION_TIMINGS_MS = {0L, 400L, 100L, 400L};
    private static final int[] FOREGROUND_VIBRATION_AMPLITUDES = {0, 255, 0, 255};
    /**
     * Bound to the main looper, so the foreground callback runs on the UI thread and only while
     * this process lives.
     */
    private static final Handler FOREGROUND_TIMER = new Handler(Looper.getMainLooper());
    private static final android.media.AudioAttributes NOTIFICATION_AUDIO = new android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    /**
     * The posted foreground callback, or null when none is pending; cleared when it runs or is
     * cancelled.
     */
    private static Runnable foregroundJob;

    /**
     * Mode 1 maps to the "-vibration" channel, mode 2 to "-sound", and modes 0 and 3 share the
     * base id.
     */
    private static String channel(int mode) {
        return mode == VIBRATE ? CHANNEL + "-vibration"
                : mode == SOUND ? CHANNEL + "-sound" : CHANNEL;
    }

    static String status(Context context) {
        return status(context, state(context).getInt("requestedMode", 0));
    }

    static String requestedChannel(Context context) {
        return channel(state(context).getInt("requestedMode", 0));
    }

    /**
     * Checks run in a fixed order and the first failure names the result: permission, channel,
     * restricted, exact-alarm, no-vibrator, else ready.
     */
    private static String status(Context context, int mode) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notifications.areNotificationsEnabled()) {
            return "permission";
        }
        // Creates the channel if absent; a channel below default importance, or lacking the
        // vibration or sound the mode asks for, reports "channel".
        if (mode != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = prepareChannel(notifications, mode);
            if (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT
                    || (mode & VIBRATE) != 0 && !channel.shouldVibrate()
                    || (mode & SOUND) != 0 && channel.getSound() == null) {
                return "channel";
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && context.getSystemService(ActivityManager.class).isBackgroundRestricted()) {
            return "restricted";
        }
        if (!exactAllowed(context)) return "exact-alarm";
        Vibrator vibrator = vibrator(context);
        if ((mode & VIBRATE) != 0 && (vibrator == null || !vibrator.hasVibrator())) {
            return "no-vibrator";
        }
        return "ready";
    }

    static String sync(Context context, String key, long deadline, String title, String body, boolean vibrate, boolean sound) {
        SharedPreferences preferences = state(context);
        // Example: vibrate only gives 1, vibrate and sound give 3.
        int mode = (vibrate ? VIBRATE : 0) | (sound ? SOUND : 0);
        // Saved before any early return, so the one-argument `status` and `requestedChannel`
        // always reflect the latest request.
        preferences.edit().putInt("requestedMode", mode).apply();
        String result = status(context, mode);
        // A null key or a mode of 0 clears any schedule and delivers nothing.
        if (key == null || mode == 0) {
            cancel(context, preferences);
            return result;
        }
        // A past deadline or an already delivered key leaves the current schedule untouched.
        if (deadline <= System.currentTimeMillis() || key.equals(preferences.getString("delivered", null))) {
            return result;
        }

        boolean canNotify = canNotify(context, mode);
        boolean exact = exactAllowed(context);
        // Route "clock" when notifications work and exact alarms are allowed, "inexact" when only
        // notifications work, "foreground" when notifications are off.
        String route = canNotify ? exact ? "clock" : "inexact" : "foreground";
        // The same key, mode and route, with the alarm still registered (or no alarm needed),
        // counts as already scheduled; only a missing in-process callback is re-posted.
        if (key.equals(preferences.getString("key", null))
                && mode == preferences.getInt("mode", 0)
                && route.equals(preferences.getString("route", null))
                && (!canNotify || alarm(context, null, PendingIntent.FLAG_NO_CREATE) != null)) {
            if (foregroundJob == null) scheduleForeground(context, key, deadline, vibrate, sound);
            return result;
        }

        cancel(context, preferences);
        // A synchronous commit; if it fails, the old schedule is already gone and "unavailable" is
        // returned with nothing armed.
        if (!preferences.edit().putString("key", key).putInt("mode", mode).putString("route", route).commit()) {
            return "unavailable";
        }
        // The in-process callback is armed for every route, including when no alarm will be set.
        scheduleForeground(context, key, deadline, vibrate, sound);

        if (!canNotify) return result;

        // FLAG_UPDATE_CURRENT replaces the extras of an existing broadcast with the same request
        // code, so the receiver sees the newest title, body and deadline.
        PendingIntent pending = alarm(context, new Intent(context, StatifyTimerReminder.class)
            .putExtra("key", key)
            .putExtra("deadline", deadline)
            .putExtra("mode", mode)
            .putExtra("title", title)
            .putExtra("body", body), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        try {
            if (exact) {
                alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(deadline, openApp(context)), pending);
            } else {
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pending);
            }
        } catch (SecurityException e) {
            // Falls back to an inexact alarm and records route "inexact". A later sync that
            // computes "clock" then differs and reschedules.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, deadline, pending);
            preferences.edit().putString("route", "inexact").apply();
            return "exact-alarm";
        }
        return result;
    }

    private static boolean exactAllowed(Context context) {
        // Below Android 12 (API 31) exact alarms are treated as always allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    private static boolean canNotify(Context context, int mode) {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !notifications.areNotificationsEnabled()) {
            return false;
        }
        // Looser than `status`: any channel importance other than none is enough to post.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || prepareChannel(notifications, mode).getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static NotificationChannel prepareChannel(NotificationManager manager, int mode) {
        String id = channel(mode);
        NotificationChannel channel = manager.getNotificationChannel(id);
        // An existing channel is returned as is, so the user's edits to it are kept; only a
        // missing channel is created, at high importance.
        if (channel != null) return channel;
        String name = "计时提醒";
        // Only single-mode channels get a suffix; mode 3 uses the base name.
        if (mode == VIBRATE) name += " · 震动";
        if (mode == SOUND) name += " · 声音";
        channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        if ((mode & VIBRATE) != 0) {
            channel.setVibrationPattern(FOREGROUND_VIBRATION_TIMINGS_MS);
        }
        // Vibration-only channels get a null sound, making them silent.
        channel.setSound((mode & SOUND) != 0 ? RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION) : null, NOTIFICATION_AUDIO);
        manager.createNotificationChannel(channel);
        // Re-read after creation to get the channel as the system stored it, falling back to the
        // local object when the lookup returns null.
        NotificationChannel created = manager.getNotificationChannel(id);
        return created != null ? created : channel;
    }

    private static void scheduleForeground(
            Context context, String key, long deadline, boolean vibrate, boolean sound) {
        // Captures the application context so the delayed callback holds no shorter-lived caller
        // context.
        Context app = context.getApplicationContext();
        foregroundJob = () -> {
            // Clears its own reference first, so a later `sync` for the same schedule will post a
            // fresh callback.
            foregroundJob = null;
            if (MainActivity.timerFeedbackForeground()) {
                playForeground(app, key, deadline, vibrate, sound);
            }
        };
        // Delay is clamped at zero: a deadline 5000 ms ahead posts in 5000 ms, and a past deadline
        // posts immediately.
        FOREGROUND_TIMER.postDelayed(foregroundJob, Math.max(0, deadline - System.currentTimeMillis()));
    }

    static void playForeground(
            Context context, String key, long deadline, boolean vibrate, boolean sound) {
        // Example: a deadline 1000 ms ago gives late 1000 and plays; 2000 ms ago exceeds the
        // window; a negative value is early and skipped.
        long late = System.currentTimeMillis() - deadline;
        if (key == null || late < 0 || late > FOREGROUND_WINDOW_MS || (!vibrate && !sound)) return;
        SharedPreferences preferences = state(context);
        // Cancels the alarm only after winning the claim, so the broadcast path cannot also notify
        // for this key.
        if (key.equals(preferences.getString("key", null)) && claim(preferences, key)) {
            cancelAlarm(context);
            play(context, vibrate, sound);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        SharedPreferences preferences = state(context);
        // A missing mode extra defaults to VIBRATE, the same default used for the stored value.
        int mode = intent.getIntExtra("mode", VIBRATE);
        // Drops broadcasts whose key or mode no longer match the stored schedule, such as one left
        // from an earlier reminder.
        if (key == null || !key.equals(preferences.getString("key", null))
                || mode != preferences.getInt("mode", VIBRATE)) {
            return;
        }
        boolean vibrate = (mode & VIBRATE) != 0;
        boolean sound = (mode & SOUND) != 0;

        long late = System.currentTimeMillis() - intent.getLongExtra("deadline", 0);
        // Inside the window with the app in the foreground, direct feedback replaces the
        // notification.
        if (late >= 0 && late <= FOREGROUND_WINDOW_MS && MainActivity.timerFeedbackForeground()) {
            playForeground(context, key, intent.getLongExtra("deadline", 0), vibrate, sound);
            return;
        }
        // Claims before posting, so the other delivery path finds the key already delivered.
        if (!canNotify(context, mode) || !claim(preferences, key)) return;

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // From Android 8 the channel supplies sound and vibration; earlier versions set priority,
        // default sound and the vibration pattern on the notification itself.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channel(mode))
                : new Notification.Builder(context)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(sound ? Notification.DEFAULT_SOUND : 0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && vibrate) {
            builder.setVibrate(FOREGROUND_VIBRATION_TIMINGS_MS);
        }
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp(context));
        // A fixed id means a new reminder replaces the previous one and `cancel` can remove it.
        notifications.notify(NOTIFICATION_ID, builder.build());
    }

    private static PendingIntent openApp(Context context) {
        // Immutable activity intent, used both as the notification tap target and as the
        // alarm-clock show intent.
        return PendingIntent.getActivity(context, NOTIFICATION_ID,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private static Vibrator vibrator(Context context) {
        // From Android 12 the default vibrator comes from VibratorManager; either branch may yield
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = context.getSystemService(VibratorManager.class);
            return manager == null ? null : manager.getDefaultVibrator();
        }
        return context.getSystemService(Vibrator.class);
    }

    /**
     * Returns false when the key was already delivered or the write fails; the synchronous commit
     * records the key before any feedback plays.
     */
    private static boolean claim(SharedPreferences preferences, String key) {
        return !key.equals(preferences.getString("delivered", null))
                && preferences.edit().putString("delivered", key).commit();
    }

    static void play(Context context, boolean vibrate, boolean sound) {
        if (vibrate) {
            Vibrator vibrator = vibrator(context);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Uses the amplitude waveform only if the device supports amplitude control;
                    // -1 plays the pattern once without repeating.
                    VibrationEffect effect = vibrator.hasAmplitudeControl()
                            ? VibrationEffect.createWaveform(
                                    FOREGROUND_VIBRATION_TIMINGS_MS,
                                    FOREGROUND_VIBRATION_AMPLITUDES,
                                    -1)
                            : VibrationEffect.createWaveform(
                                    FOREGROUND_VIBRATION_TIMINGS_MS, -1);
                    // API 33 and up take VibrationAttributes; older versions take the notification
                    // AudioAttributes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        vibrator.vibrate(effect, new VibrationAttributes.Builder()
                                .setUsage(VibrationAttributes.USAGE_NOTIFICATION)
                                .build());
                    } else {
                        vibrator.vibrate(effect, NOTIFICATION_AUDIO);
                    }
                } else {
                    vibrator.vibrate(FOREGROUND_VIBRATION_TIMINGS_MS, -1, NOTIFICATION_AUDIO);
                }
            }
        }
        // The ringtone plays only in normal ringer mode, so silent and vibrate modes stay quiet.
        if (sound && context.getSystemService(AudioManager.class).getRingerMode()
                == AudioManager.RINGER_MODE_NORMAL) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                ringtone.setAudioAttributes(NOTIFICATION_AUDIO);
                // Non-looping is set explicitly where the API allows it (Android 9 and up).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(false);
                ringtone.play();
            }
        }
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
    }

    private static PendingIntent alarm(Context context, Intent intent, int flags) {
        if (intent == null) intent = new Intent(context, StatifyTimerReminder.class);
        // Creation and lookup share the request code and target component, so FLAG_NO_CREATE finds
        // the scheduled broadcast regardless of its extras.
        return PendingIntent.getBroadcast(context, ALARM_ID, intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Removes the in-process callback, the stored key, mode and route, the alarm and any posted
     * notification; "delivered" and "requestedMode" are kept.
     */
    private static void cancel(Context context, SharedPreferences preferences) {
        if (foregroundJob != null) {
            FOREGROUND_TIMER.removeCallbacks(foregroundJob);
            foregroundJob = null;
        }
        preferences.edit().remove("key").remove("mode").remove("route").commit();
        cancelAlarm(context);
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    private static void cancelAlarm(Context context) {
        // FLAG_NO_CREATE yields null when nothing is scheduled. Cancelling both the alarm and the
        // PendingIntent makes later lookups return null.
        PendingIntent pending = alarm(context, null, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            context.getSystemService(AlarmManager.class).cancel(pending);
            pending.cancel();
        }
    }
}
