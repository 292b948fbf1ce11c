/*
 * Wraps PendingIntent.getService and getActivity so that both use one flag set; the caller's
 * request code and intent are passed through unchanged.
 */
package com.daltalor.daltalor.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * PendingIntents for the notification. The request code keeps intents that differ only in their
 * action apart; they are immutable where the SDK has the flag.
 */
public class PendingIntentCompat {

    /**
     * Computed once, when the class loads. FLAG_UPDATE_CURRENT refreshes the extras of a matching
     * existing intent, and FLAG_IMMUTABLE, added only from API 23, stops whoever sends the intent
     * from filling it in.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

    public static PendingIntent getServiceCompat(Context context, int requestCode, Intent intent) {
        return PendingIntent.getService(context, requestCode, intent, FLAGS);
    }

    public static PendingIntent getActivityCompat(Context context, int requestCode, Intent intent) {
        return PendingIntent.getActivity(context, requestCode, intent, FLAGS);
    }
}
