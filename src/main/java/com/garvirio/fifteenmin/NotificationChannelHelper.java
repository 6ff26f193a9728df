/*
 * Wraps NotificationChannel construction, passing id, name and importance straight through.
 */
package com.garvirio.fifteenmin;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {

    public static NotificationChannel create(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
