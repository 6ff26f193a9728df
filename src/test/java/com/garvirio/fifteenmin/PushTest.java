/*
 * Robolectric tests feed RemoteMessage data straight into MyFirebaseMessagingService and read back
 * what the shadow NotificationManager holds. They then check token handling and the
 * notification-permission prompt. Prompt tests point the stored main_url at a LocalServer, so the
 * app's site check hits the loopback server. Its recorded queries show the count sent, and its
 * answer body decides whether a dialog appears. Static flags in FCMServerUtilities and
 * WebViewManager are cleared before each test, and asynchronous steps are awaited through
 * AppStart.waitFor.
 */
package com.garvirio.fifteenmin;

import static com.garvirio.fifteenmin.AppStart.launch;
import static com.garvirio.fifteenmin.AppStart.launcherIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import com.garvirio.fifteenmin.fcm.FCMServerUtilities;
import com.garvirio.fifteenmin.fcm.MyFirebaseMessagingService;
import com.garvirio.fifteenmin.tools.LocalStorage;
import com.garvirio.fifteenmin.tools.WebViewManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A site answer that asks for the prompt; each text is distinct so tests can tell which field
     * filled which view: body B, body_settings BS, positive P, negative N, settings S.
     */
    private static final byte[] SHOW = ("{\"show\":true,\"body\":\"B\",\"body_settings\":\"BS\",\"positive\":\"P\","
            + "\"negative\":\"N\",\"settings\":\"S\"}").getBytes(StandardCharsets.UTF_8);
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void reset() {
        // Both flags are static and would otherwise carry over from an earlier test; tests below
        // also wait for inProgress to fall before starting another check.
        FCMServerUtilities.inProgress = false;
        WebViewManager.setNewTokenAvailable(false);
    }

    private static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are key, value pairs in order; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }

    private void setMainUrl(String url) {
        // commit writes synchronously, so the next launch or check already sees the loopback URL.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("main_url", url).commit();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Job 16: a push message posts its notification with picture and group summary; a tap opens its link. */
    @Test
    public void pushMessagePostsNotificationThatOpensLink() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        try (LocalServer server = new LocalServer("image/png", LocalServer.png())) {
            service.onMessageReceived(message("title", "Title", "message", "Body", "link", "https://www.news.example/a/9",
                    "id", "9", "channel", "important", "group", "news", "image", server.url() + "/p.png"));
        }
        // A message without a link still posts its notification.
        service.onMessageReceived(message("title", "No link", "message", "Body", "id", "10"));
        // A message without a group is posted under the tag adgroup; for message id 10 the test
        // expects notification id 60.
        assertEquals("No link", shadowOf(notifications).getNotification("adgroup", 60).extras.getString(Notification.EXTRA_TITLE));
        AppStart.host();
        // The grouped message with id 9 is expected under tag news and id 59, with the group
        // summary at id 0 below.
        Notification posted = shadowOf(notifications).getNotification("news", 59);
        assertEquals("important", posted.getChannelId());
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
        Notification summary = shadowOf(notifications).getNotification("news", 0);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        // The content intent's saved intent is what a tap would start; launching MainActivity with
        // it must load the message link.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://www.news.example/a/9", shadowOf(activity.getWebView()).getLastLoadedUrl());
    }

    /** At most ten notifications stay: a new message cancels the oldest, not the newest. */
    @Test
    public void tenthNotificationPushesOutTheOldest() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        for (int id = 101; id <= 110; id++) {
            // Ten notifications posted one second apart get distinct post times, so oldest and
            // newest can be told apart.
            notifications.notify("old", id, new Notification.Builder(app, "day").setSmallIcon(R.drawable.ic_notification).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // An eleventh notification would exceed ten, so id 101, posted first, is cancelled while
        // 110 stays.
        service.onMessageReceived(message("title", "New", "message", "Body", "link", "https://www.news.example/n", "id", "200"));
        assertNull(shadowOf(notifications).getNotification("old", 101));
        assertNotNull(shadowOf(notifications).getNotification("old", 110));
        assertNotNull(shadowOf(notifications).getNotification("adgroup", 200));
    }

    /** Without a known channel, 21:00 to 07:59 goes to the night channel and the rest to the day one. */
    @Test
    public void channelFollowsTheClock() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        TimeZone original = TimeZone.getDefault();
        // Pairs of target local hour and message id; 20 and 8 sit just outside the 21:00 to 07:59
        // window, 21 and 7 on its edges.
        int[][] hourAndId = {{20, 301}, {21, 302}, {7, 303}, {8, 304}};
        String[] expected = {"day", "night", "night", "day"};
        try {
            for (int i = 0; i < hourAndId.length; i++) {
                // Offset in hours from UTC that makes the local hour equal the target: with UTC at
                // 14, target 20 gives floorMod(6, 24) = 6, and target 7 gives floorMod(-7, 24) =
                // 17.
                int offset = Math.floorMod(hourAndId[i][0] - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
                // Offsets above 12 are taken negative, so 17 becomes -7 and %+03d formats the zone
                // as GMT-07:00; 6 gives GMT+06:00.
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
                service.onMessageReceived(message("title", "T", "message", "M", "link", "https://www.news.example/c",
                        "id", String.valueOf(hourAndId[i][1]), "channel", "unknown"));
                assertEquals(expected[i], shadowOf(notifications).getNotification("adgroup", hourAndId[i][1]).getChannelId());
            }
        } finally {
            // The default zone is JVM-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(original);
        }
    }

    /** Job 17: a new push token is stored and sent as a header on the next own-site load. */
    @Test
    public void newTokenIsSentOnNextOwnSiteLoad() {
        MainActivity activity = launch(launcherIntent());
        // onNewToken stores the token, and the next own-site load below must carry it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", LocalStorage.getFcmToken(activity));
        android.webkit.WebView web = activity.getWebView();
        // With a fresh token the WebViewClient takes over the own-site load, returns true and
        // reloads it itself with app-devicetoken added.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.news.example/a/5"));
        assertEquals("https://www.news.example/a/5", shadowOf(web).getLastLoadedUrl());
        assertEquals("token-1", shadowOf(web).getLastAdditionalHttpHeaders().get("app-devicetoken"));
        // Once the token has gone out, the next own-site load is left to the WebView, so the
        // method returns false.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.news.example/a/6"));
    }

    /** Job 18: the site's check stores its texts and shows the prompt; settings opens; the count grows. */
    @Test
    public void notificationPromptFollowsSiteCheck() throws Exception {
        try (LocalServer server = new LocalServer("application/json", SHOW)) {
            setMainUrl(server.url());
            MainActivity activity = launch(launcherIntent());
            assertEquals(false, AppStart.callPage(activity, "pushEnabled"));
            AppStart.callPage(activity, "pushDialog");
            assertTrue(AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            // The first request goes to the dialog-check path with the app name percent-encoded
            // and count=0, since no prompt has been shown yet.
            assertTrue(server.queries.get(0), server.queries.get(0).startsWith("/m/ajax/notifications-dialog-check?appname=News%20Window"));
            assertTrue(server.queries.get(0), server.queries.get(0).contains("&count=0"));
            assertEquals("B", LocalStorage.getNotificationDialogBody(activity));
            // Without a rationale the dialog uses body_settings and the settings label, while the
            // plain body B is stored for later.
            assertEquals("BS", dialogText(R.id.permissionDialogBody));
            assertEquals("S", dialogText(R.id.positiveButton));
            assertEquals("N", dialogText(R.id.negativeButton));
            // Clearing earlier starts makes the next started activity the one the button opens.
            shadowOf(activity).clearNextStartedActivities();
            ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton)).performClick();
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            // Showing the prompt raises the stored count from 0 to 1, which the second request
            // sends as count=1.
            assertEquals(1, LocalStorage.getNotificationDialogShowCount(activity));

            // When Android wants a rationale, the prompt offers the permission request instead.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
            assertTrue(AppStart.waitFor(() -> !FCMServerUtilities.inProgress));
            FCMServerUtilities.checkShowNotificationsDialog(activity, false);
            assertTrue(AppStart.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
            assertTrue(server.queries.get(1).contains("&count=1"));
            // With a rationale wanted, the dialog shows body B and the positive label P instead.
            assertEquals("B", dialogText(R.id.permissionDialogBody));
            assertEquals("P", dialogText(R.id.positiveButton));
            ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton)).performClick();
            // The positive button then starts an activity for result, the permission request,
            // instead of the settings screen.
            assertTrue(AppStart.waitFor(() -> shadowOf(activity).getNextStartedActivityForResult() != null));
        }
    }

    /** The server's "no" shows nothing unless the page forces the prompt; a failed request allows the next check. */
    @Test
    public void promptRulesForServerAnswerAndFailure() throws Exception {
        MainActivity activity;
        try (LocalServer server = new LocalServer("application/json", "{\"show\":false}".getBytes(StandardCharsets.UTF_8))) {
            setMainUrl(server.url());
            activity = launch(launcherIntent());
            FCMServerUtilities.checkShowNotificationsDialog(activity, false);
            assertTrue(AppStart.waitFor(() -> !FCMServerUtilities.inProgress && server.queries.size() == 1));
            // show false leaves no dialog, keeps the count at 0 and stores the app's own
            // push_dialog_body text as the body.
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(0, LocalStorage.getNotificationDialogShowCount(activity));
            assertEquals(activity.getString(R.string.push_dialog_body), LocalStorage.getNotificationDialogBody(activity));

            // The notification-settings page forces the prompt.
            shadowOf(activity.getWebView()).getWebViewClient().onPageFinished(activity.getWebView(), server.url() + "/m/pranesimu-nustatymai");
            assertTrue(AppStart.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
            assertEquals(1, LocalStorage.getNotificationDialogShowCount(activity));
            ShadowDialog.getLatestDialog().dismiss();
            assertTrue(AppStart.waitFor(() -> !FCMServerUtilities.inProgress));
        }
        // The server is closed now, so this request fails even with true as the second argument;
        // no dialog shows and inProgress still falls back to false.
        FCMServerUtilities.checkShowNotificationsDialog(activity, true);
        assertTrue(AppStart.waitFor(() -> !FCMServerUtilities.inProgress));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A new server answering SHOW proves a check can run again after the failure.
        try (LocalServer again = new LocalServer("application/json", SHOW)) {
            setMainUrl(again.url());
            FCMServerUtilities.checkShowNotificationsDialog(activity, false);
            assertTrue(AppStart.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        }
    }
}
