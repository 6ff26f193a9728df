/*
 * Robolectric tests drive MainActivity through launch, new intents, lifecycle restarts, an update
 * check and a rotation, then read what the WebView was told to load from its shadow. Most tests
 * start with AppStart.launch and the launcher intent. The lifecycle and rotation tests instead
 * build an ActivityController, call AppStart.host() before setup, and step the controller
 * themselves. Results come from the shadow's last loaded URL and headers, the WebView settings,
 * stored preferences and the dialogs ShadowDialog saw.
 */
package com.garvirio.fifteenmin;

import static com.garvirio.fifteenmin.AppStart.launch;
import static com.garvirio.fifteenmin.AppStart.launcherIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.garvirio.fifteenmin.tools.Utilities;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Home page the launcher start must load; the half-hour return test also expects its reload to
     * land here.
     */
    private static final String HOME = "https://www.news.example/m/24sek";

    /** Job 1: the launcher start sets up the WebView and loads the home page with the app headers. */
    @Test
    public void launchLoadsHomePageWithAppHeaders() {
        MainActivity activity = launch(launcherIntent());
        // The shadow keeps only the most recent load, so each assertion checks the URL and headers
        // of the last loadUrl call.
        ShadowWebView web = shadowOf(activity.getWebView());
        assertEquals(HOME, web.getLastLoadedUrl());
        Map<String, String> headers = web.getLastAdditionalHttpHeaders();
        assertEquals("News Window", headers.get("app-name"));
        assertEquals("3.0.1", headers.get("app-version"));
        assertEquals("android", headers.get("app-platform"));
        // With no stored font setting the header reads normal; RulesTest shows font index 2
        // turning it into large.
        assertEquals("normal", headers.get("app-font-size"));
        assertEquals("0", headers.get("app-pushenabled"));
        String agent = activity.getWebView().getSettings().getUserAgentString();
        assertTrue(agent, agent.startsWith("24sek/3.0.1 Android EmbeddedBrowser "));
        assertTrue(agent.endsWith("AppPkgID: com.min15.sek24"));
        assertTrue(activity.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(activity.getWebView().getSettings().getDomStorageEnabled());
        assertEquals(3, activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
    }

    /** Job 2: deep links at launch and through onNewIntent; app links become https, others are ignored. */
    @Test
    public void linksFromOutsideAreOpened() {
        // A VIEW intent whose data is an https link is loaded as given at launch.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.news.example/a/1")));
        WebView web = activity.getWebView();
        assertEquals("https://www.news.example/a/1", shadowOf(web).getLastLoadedUrl());

        // A tap reaches the running activity as a click_action extra on an explicit intent,
        // delivered through onNewIntent.
        Intent tap = new Intent(activity, MainActivity.class).putExtra("click_action", "https://www.news.example/a/2");
        activity.onNewIntent(tap);
        assertEquals("https://www.news.example/a/2", shadowOf(web).getLastLoadedUrl());

        Bundle appLink = new Bundle();
        // The app link uses the min15 scheme; the load below shows it swapped for https while host
        // and path stay.
        appLink.putString("target_url", "min15://www.news.example/a/3");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink));
        assertEquals("https://www.news.example/a/3", shadowOf(web).getLastLoadedUrl());

        // An ftp data URI and a market click_action are both dropped, so the last loaded URL must
        // still be a/3.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://files.example/x")));
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("click_action", "market://details"));
        assertEquals("https://www.news.example/a/3", shadowOf(web).getLastLoadedUrl());
    }

    /** Job 9: back from the launcher after 30 minutes reloads the home page; sooner it does not. */
    @Test
    public void returnAfterHalfAnHourReloadsHome() {
        // Building without setup lets the test call AppStart.host() first and then step pause,
        // stop, restart and resume itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent());
        AppStart.host();
        MainActivity activity = controller.setup().get();
        // Loading an article first makes a reload visible, since a home reload replaces this URL.
        activity.getWebViewManager().loadUrl("https://www.news.example/a/1");
        controller.pause().stop();
        controller.restart().resume();
        assertEquals("https://www.news.example/a/1", shadowOf(activity.getWebView()).getLastLoadedUrl());

        controller.pause().stop();
        // Backdates last_used by 31 minutes (31 * 60 * 1000 = 1,860,000 ms), just past the
        // half-hour limit, so the next resume counts as a late return.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong("last_used", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        controller.restart().resume();
        assertEquals(HOME, shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals(0, activity.getWebView().getScrollY());
    }

    /** Job 21: stored device ids go into the user agent, each only when known. */
    @Test
    public void deviceIdsAreAddedToUserAgent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The advertising id is stored before launch so it is already known when the activity
        // builds its user agent.
        Utilities.setAdvertisingId(app, "ad-123");
        MainActivity activity = launch(launcherIntent());
        // The vendor id is not known at once, so the test waits until Utilities reports a
        // non-empty one before reading the agent.
        AppStart.waitFor(() -> !Utilities.getVendorId(app).isEmpty());
        String agent = activity.getWebView().getSettings().getUserAgentString();
        assertTrue(agent, agent.contains(" DeviceUID: ad-123"));
        assertTrue(agent, agent.contains(" VendorUID: " + Utilities.getVendorId(app)));
    }

    /** Job 22: an update reported by the store shows the update dialog, which starts the immediate flow. */
    @Test
    public void availableUpdateOffersImmediateUpdate() throws Exception {
        MainActivity activity = launch(launcherIntent());
        FakeAppUpdateManager store = new FakeAppUpdateManager(activity);
        // The fake reports an update that allows the IMMEDIATE type.
        store.setUpdateAvailable(136, AppUpdateType.IMMEDIATE);
        // Swaps the private appUpdateManager for the fake by reflection, so the check talks to a
        // store the test controls.
        Field manager = MainActivity.class.getDeclaredField("appUpdateManager");
        manager.setAccessible(true);
        manager.set(activity, store);
        // checkForUpdates is private, so the test invokes it by reflection after installing the
        // fake.
        Method check = MainActivity.class.getDeclaredMethod("checkForUpdates");
        check.setAccessible(true);
        check.invoke(activity);
        // assertTrue fails if waitFor reports that no AlertDialog ever appeared.
        assertTrue(AppStart.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.waitFor(store::isImmediateFlowVisible));
    }

    /** Job 23: a rotation tells the page to lay out again. */
    @Test
    public void rotationTellsPageToRelayout() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent());
        AppStart.host();
        MainActivity activity = controller.setup().get();
        // Copies the current configuration and changes only the orientation, so
        // configurationChange delivers a rotation and nothing else.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The page is told through a javascript: URL, which the shadow records as the last loaded
        // URL; it must mention both orientationchange and resize.
        String js = shadowOf(activity.getWebView()).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("orientationchange") && js.contains("resize"));
    }
}
