/*
 * Turns incoming Firebase messages into grouped system notifications and keeps the stored
 * messaging token current. onMessageReceived takes the title and body from the notification part
 * or, failing that, from the data map. It reads link, image, group, channel and id from the data
 * map, trims the active notifications, then calls sendNotification. That method posts two
 * notifications under one group tag: a summary with id 0, and a child that carries the tap intent,
 * optionally with a downloaded picture. The channel is either an accepted one from the payload or
 * chosen by isNight from the device clock.
 */
package com.garvirio.fifteenmin.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garvirio.fifteenmin.MainActivity;
import com.garvirio.fifteenmin.R;
import com.garvirio.fifteenmin.tools.LocalStorage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Objects;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Night runs in 24-hour clock from hour 21 through 23 and from 0 through 7; e.g. 21:00 is
     * night, 08:00 is day.
     */
    private static final int SILENT_FROM = 21;
    private static final int SILENT_TO = 8;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only handle messages that carry a notification or a data payload.
        if (remoteMessage.getNotification() != null || remoteMessage.getData().size() > 0) {
            String title = "";
            String message = "";
            // When both parts exist the notification part wins; with only data, missing title or
            // message keys give null texts.
            if (remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
                message = remoteMessage.getNotification().getBody();
            } else {
                title = remoteMessage.getData().get("title");
                message = remoteMessage.getData().get("message");
            }

            String link = remoteMessage.getData().get("link");
            String image = remoteMessage.getData().get("image");
            // Messages without a group key all share the adgroup group, and so one summary
            // notification.
            String group = (remoteMessage.getData().get("group") != null) ? remoteMessage.getData().get("group") : "adgroup";

            String channel = null;
            if (remoteMessage.getData().get("channel") != null) {
                channel = remoteMessage.getData().get("channel");
                // Only the day, night and important channel ids are accepted; any other value is
                // dropped and the clock decides instead.
                if(!channel.equals(getString(R.string.fcm_channel_id_day)) && !channel.equals(getString(R.string.fcm_channel_id_night)) && !channel.equals(getString(R.string.fcm_channel_id_important))) {
                    channel = null;
                }
            }
            // A missing id becomes 0, which later means a random id; a non-numeric id makes
            // parseInt throw NumberFormatException and nothing is posted.
            int notificationId = remoteMessage.getData().get("id") != null ? Integer.parseInt(Objects.requireNonNull(remoteMessage.getData().get("id"))) : 0;

            // Runs before posting, so the oldest notification is removed first once the limit is
            // reached.
            checkNotificationsLimit();
            sendNotification(notificationId, title, message, link, group, channel, image);
        }

    }

    /**
     * Both builders share the channel and group, but only the child gets the tap intent, extras
     * and an explicit channel id.
     */
    private void sendNotification(int notificationId, String messageTitle, String messageBody, String clickAction, String group, String channel, String image) {

        Bundle extras = new Bundle();
        extras.putString("click_action", clickAction);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null link leaves the intent without data, so a tap just opens MainActivity; CLEAR_TOP
        // removes activities above an existing instance.
        if (clickAction != null) {
            intent.setData(Uri.parse(clickAction));
        }
        intent.setAction(Intent.ACTION_VIEW);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // Request code 0 is shared by all notifications; PendingIntents differ by the intent's
        // data, so messages with the same link reuse one, and FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        Bitmap bm = null;
        // The image is fetched on the calling thread; an IOException leaves bm null, which selects
        // the app icon and text style below.
        if (image != null && !image.equals("")) {
            try {
                InputStream in = FirebasePerfUrlConnection.openStream(new URL(image));
                bm = BitmapFactory.decodeStream(in);
                in.close();

            } catch (IOException e) {
            }
        }

        String channelId;
        if (channel == null) {
            // Without an accepted channel, a message at 22:30 goes to the night channel and one at
            // 09:00 to the day channel.
            channelId = isNight() ? getString(R.string.fcm_channel_id_night) : getString(R.string.fcm_channel_id_day);
        } else {
            channelId = channel;
        }


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilderGroup = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(group)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

        NotificationCompat.Builder  notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .addExtras(extras)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent)
                .setGroup(group)
                .setPriority(Notification.PRIORITY_HIGH);


        if (bm != null) {
            notificationBuilder.setLargeIcon(bm)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bm)
                            .bigLargeIcon(null));
            notificationBuilderGroup.setLargeIcon(bm)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bm)
                            .bigLargeIcon(null));
        } else {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_15))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
            notificationBuilderGroup.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_15))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        }

        //if sdk<26 set sound, vibration, priority
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android 8 there are no channels, so sound, vibration and priority are set per
            // notification; the night channel gets low priority and no sound.
            if (channelId.equals(getString(R.string.fcm_channel_id_day))) {
                notificationBuilder.setSound(defaultSoundUri);
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

                notificationBuilderGroup.setSound(defaultSoundUri);
                notificationBuilderGroup.setPriority(Notification.PRIORITY_HIGH);
            } else if (channelId.equals(getString(R.string.fcm_channel_id_important))) {
                // Android reads the pattern as alternating off and on durations in milliseconds,
                // starting with a 100 ms delay.
                long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 100};
                notificationBuilder.setSound(defaultSoundUri);
                notificationBuilder.setVibrate(pattern);
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

                notificationBuilderGroup.setSound(defaultSoundUri);
                notificationBuilderGroup.setVibrate(pattern);
                notificationBuilderGroup.setPriority(Notification.PRIORITY_HIGH);
            } else {
                notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                notificationBuilderGroup.setPriority(Notification.PRIORITY_LOW);
            }
        }

        //create unique id if not set
        if (notificationId == 0) {
            // nextInt gives 0 up to MAX_VALUE minus 1, so a random 0 can still occur and is
            // shifted below.
            notificationId = new Random().nextInt(Integer.MAX_VALUE);
        }
        //if notification id is <= 50 then we need to increase it to avoid collision with group notification
        if (notificationId <= 50) {
            // Ids of 50 or less move up by 50: 7 becomes 57, 0 becomes 50, and a payload id of -5
            // becomes 45.
            notificationId += 50;
        }

        // The summary is posted first with tag group and id 0, so each new message in a group
        // replaces that group's one summary; the child uses the same tag and its own id.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        //add different notification ID to group notification
        notificationManager.notify(group, 0, notificationBuilderGroup.build());

        notificationManager.notify(group, notificationId, notificationBuilder.build());
    }

    /**
     * From Android 7, when ten or more notifications are active, summaries included, cancels the
     * single oldest by post time; any error is ignored so posting still goes ahead.
     */
    private void checkNotificationsLimit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {

                //limit the number of active notifications
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                if (notifications.length > 0) {
                    // This sorts in ascending post time, so the first element is the oldest
                    // notification.
                    Arrays.sort(notifications, Comparator.comparingLong(StatusBarNotification::getPostTime));
                }
                // With 12 active, one is cancelled and 11 remain, so each message lowers the count
                // by at most one.
                final int maxNotificationCount = 10;
                if (notifications.length >= maxNotificationCount) {
                    notificationManager.cancel(notifications[0].getTag(), notifications[0].getId());
                }
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Saves a refreshed token only when it differs from the stored one, so a repeated identical
     * token causes no write.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FCM Debug", "On new token: " + token);
        if (!Objects.equals(LocalStorage.getFcmToken(this), token)) {
            LocalStorage.saveFcmToken(this, token);
        }
    }

    private Boolean isNight() {
        // Calendar.getInstance uses the device's default time zone, so the night window follows
        // local time.
        final Calendar c = Calendar.getInstance();
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        return (hour >= SILENT_FROM || hour < SILENT_TO);
    }
}
