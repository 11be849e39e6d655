/*
 * Decides when to start a background service that runs a headless JS task, and starts it.
 * ensureScheduler sets up a scheduler on first use that calls start every 45 minutes. start gives
 * up when the app is in the foreground, when the device is offline, or when less than 30 minutes
 * have passed since the "lastStart" time kept in shared preferences. Otherwise it records the new
 * time, starts this service and takes a wake lock. The service then gets its task through
 * getTaskConfig, which on O+ first posts the notification that a foreground service needs.
 */
package com.velnoren;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * React Native headless service for background push notification handling.
 *
 * Throttles to run at most every 30 minutes, skips when the app is in the
 * foreground or offline, then launches the headless JS task.
 */
public class PushNotificationTaskService extends HeadlessJsTaskService {

    private static final String TAG = "PushNotification";
    private static final String CHANNEL_ID = "PushNotification";
    /**
     * Milliseconds, because it is added to Date timestamps: 30 * 60 * 1000 = 1,800,000.
     */
    private static final int MINIMUM_START_DELAY = 30 * 60 * 1000;         // 30 min
    private static boolean running = false;
    /**
     * Null until the first ensureScheduler call, so the null check in ensureScheduler is what
     * keeps this to one scheduler.
     */
    private static ScheduledExecutorService scheduler;

    /**
     * Registers the periodic scheduler once; later calls start the service directly.
     */
    public static void ensureScheduler(Context context) {
        // The first tick comes 15 s after registration and then one every 2700 s. That gap is
        // longer than the 30-minute throttle, so a tick is only blocked if start ran from another
        // call in between.
        if (scheduler == null) {
            Log.i(TAG, "Registering scheduler");
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(() -> {
                Log.i(TAG, "Scheduler fired");
                // The lambda keeps the first caller's context for the life of the scheduler. An
                // exception would cancel every later tick, so a failed start is only logged.
                try {
                    start(context);
                } catch (Exception e) {
                    Log.e(TAG, "Scheduled start failed", e);
                }
            }, 15, 45 * 60, TimeUnit.SECONDS);
        } else {
            Log.i(TAG, "Scheduler already registered");
            // A repeat call still goes through all of start's checks, so it cannot get past the
            // 30-minute throttle.
            start(context);
        }
    }

    /**
     * Start the headless task service with throttling.
     */
    public static void start(Context context) {
        boolean foreground = isAppOnForeground(context);
        Log.i(TAG, "run: foreground=" + foreground);
        if (foreground) return;

        boolean hasInternet = isNetworkAvailable(context);
        Log.i(TAG, "run: hasInternet=" + hasInternet);
        if (!hasInternet) return;

        SharedPreferences preferences = context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE);
        // A missing key reads as 0, so on the first run diff = now - 1,800,000, which is positive,
        // and the task starts.
        long lastStart = preferences.getLong("lastStart", 0);
        long now = new Date().getTime();
        // Example: lastStart = 1,000,000 gives a threshold of 2,800,000; now = 2,500,000 gives
        // diff = -300,000 and the call returns, while now = 2,900,000 gives 100,000 and it
        // proceeds. At exactly 30 minutes diff is 0, which does not pass.
        long diff = now - (MINIMUM_START_DELAY + lastStart);
        boolean cond = diff > 0;
        Log.i(TAG, "run: lastStart=" + lastStart + ", now=" + now + ", diff=" + diff + ", cond=" + cond);
        if (!cond) return;

        SharedPreferences.Editor editor = preferences.edit();
        // The time is saved before the service is started, so a start that throws still counts
        // toward the throttle.
        editor.putLong("lastStart", now);
        editor.apply();

        Intent intent = new Intent(context, PushNotificationTaskService.class);
        // getTaskConfig returns null when there are no extras, so this entry is what lets the task
        // run.
        intent.putExtra("key", "value");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way on O+ has to call startForeground, which getTaskConfig
            // does.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        acquireWakeLockNow(context);
    }

    /**
     * Returns true only when a running process whose name matches the package has
     * IMPORTANCE_FOREGROUND. A null process list counts as background.
     */
    private static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * False when there is no active network at all, and also when there is one that is not
     * connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    @Nullable
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        if (running) {
            Log.i(TAG, "Headless service already running");
            return null;
        }

        Bundle extras = intent.getExtras();
        // With a null config, HeadlessJsTaskService runs no task.
        if (extras == null) return null;

        try {
            running = true;

            // Create foreground notification (required on O+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context context = getApplicationContext();
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(context, CHANNEL_ID)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.push_notification_checking))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setOngoing(true)
                        .build();
                // From TIRAMISU onward, startForeground is also given the short-service type.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    startForeground(1, notification);
                } else {
                    startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
                }
            }

            Log.i(TAG, "Starting headless service");
            // Runs the JS task registered under TAG with the intent extras turned into a JS map.
            // It times out after 60000 ms and is allowed while the app is in the foreground.
            return new HeadlessJsTaskConfig(
                TAG,
                Arguments.fromBundle(extras),
                60000,  // timeout for the task
                true    // optional: defines whether or not  the task is allowed in foreground. Default is false
            );
        } finally {
            // running is cleared here both when the config is returned and when building it
            // throws.
            running = false;
        }
    }
}
