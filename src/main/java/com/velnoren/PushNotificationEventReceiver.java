/*
 * Logs the action and intent of any broadcast it receives, then asks PushNotificationTaskService
 * to make sure its push notification job is scheduled.
 */
package com.velnoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Custom intent listener.
 */
public class PushNotificationEventReceiver extends BroadcastReceiver {
    private static final String TAG = "PushNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: action=" + intent.getAction());
        Log.i(TAG, "onReceive: intent=" + intent.toString());

        // Ensure the push notification job is scheduled
        PushNotificationTaskService.ensureScheduler(context);
    }
}
