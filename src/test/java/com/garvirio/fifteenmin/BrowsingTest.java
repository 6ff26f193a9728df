/*
 * Checks MainActivity's WebView behaviour in Robolectric without a real page. Each test launches
 * the app through AppStart.launch, takes the WebViewClient or WebChromeClient from the shadow
 * WebView, and calls its callbacks directly as the WebView would. Results are read back from
 * shadow state: the last loaded URL and headers, reload and goBack counts, started intents and
 * view visibility. Delayed work such as retries runs only when a test advances the main looper
 * with idle or idleFor, so the order of callbacks and looper steps in each test matters.
 */
package com.garvirio.fifteenmin;

import static com.garvirio.fifteenmin.AppStart.launch;
import static com.garvirio.fifteenmin.AppStart.launcherIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvirio.fifteenmin.tools.LocalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    /**
     * Builds a request that reports itself as a main-frame GET, the case the splash test expects
     * the error callbacks to react to; only the URL varies.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A null active network reads as offline and a connected Wi-Fi network as online; the shadow
     * keeps the value, so it holds for the rest of the test.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Job 3: own site stays in the WebView, other sites go to a Custom Tab, mail and phone to their apps. */
    @Test
    public void inPageLinksAreRouted() {
        MainActivity activity = launch(launcherIntent());
        WebView web = activity.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Anything started during launch would otherwise be returned first by
        // getNextStartedActivity and throw off the checks below.
        shadow.clearNextStartedActivities();

        // False leaves an own-site article to the WebView's normal loading.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.news.example/a/1"));
        // This own-site page is still intercepted: the app loads it itself, which is how the
        // app-name header gets onto the request, and nothing external is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.news.example/m/pranesimu-nustatymai"));
        assertEquals("https://www.news.example/m/pranesimu-nustatymai", shadowOf(web).getLastLoadedUrl());
        assertEquals("News Window", shadowOf(web).getLastAdditionalHttpHeaders().get("app-name"));
        assertNull(shadow.getNextStartedActivity());

        // Another host is consumed and opened as an ACTION_VIEW intent; the Custom Tabs session
        // extra is what marks it as a Custom Tab.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/story"));
        Intent tab = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://other.example/story", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:desk@news.example"));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+37060000000"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());

        // After the open-in-browser page, other sites open with ACTION_VIEW and no Custom Tab.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.news.example/app/open-in-browser"));
        // Loading the open-in-browser page changes how later outside links open, so the order of
        // these two calls matters.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/x"));
        assertFalse(shadow.getNextStartedActivity().hasExtra("android.support.customtabs.extra.SESSION"));

        // Offline, an outside link is still consumed, but nothing is started.
        setOnline(false);
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/y"));
        assertNull(shadow.getNextStartedActivity());

        // With no mail or phone app installed, those links are consumed without a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so reaching the next assert means the client handles that
        // case.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:desk@news.example"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+37060000000"));
    }

    /** Job 4: a failed main-frame load shows the connection splash and reloads after 1 s. */
    @Test
    public void loadErrorsShowSplashAndRetry() {
        MainActivity activity = launch(launcherIntent());
        WebView web = activity.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        View splash = activity.findViewById(R.id.connectionSplash);

        // A 503 on a main-frame request shows the splash at once, before any looper step.
        client.onReceivedHttpError(web, mainFrame("https://www.news.example/m/24sek"),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, splash.getVisibility());
        // One second on the looper runs the delayed retry, which gives one reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        client.onPageFinished(web, "https://www.news.example/m/24sek");
        assertEquals(View.GONE, splash.getVisibility());

        // A network error keeps the splash through the failed load's own finish, until the retry.
        client.onReceivedError(web, mainFrame("https://www.news.example/m/24sek"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "offline"; }
        });
        client.onPageFinished(web, "https://www.news.example/m/24sek");
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reload counts add up across the test: one from the HTTP error plus one from this network
        // error makes two.
        assertEquals(2, shadowOf(web).getReloadInvocations());
        client.onPageFinished(web, "https://www.news.example/m/24sek");
        assertEquals(View.GONE, splash.getVisibility());
    }

    /** Job 5: the progress bar shows below 100 and hides after 100. */
    @Test
    public void progressBarFollowsPageProgress() {
        MainActivity activity = launch(launcherIntent());
        WebChromeClient chrome = shadowOf(activity.getWebView()).getWebChromeClient();
        View bar = activity.findViewById(R.id.progressBar);
        // Progress below 100 shows the bar immediately, with no looper step.
        chrome.onProgressChanged(activity.getWebView(), 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(activity.getWebView(), 100);
        // The looper runs for 500 ms before the check, so a hide posted with a delay of up to that
        // long still passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Job 6: a pull reloads when online; the page switches pulling off and on. */
    @Test
    public void pullToRefreshReloadsAndPageCanDisableIt() throws Exception {
        MainActivity activity = launch(launcherIntent());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout has no getter for its refresh listener, so reflection reads the
        // private mListener field; calling onRefresh on it acts as a user's pull. If the library
        // renames that field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // No setOnline call has been made, so the network state from launch counts as online and
        // the pull reloads once.
        assertEquals(1, shadowOf(activity.getWebView()).getReloadInvocations());
        // The spinner must already be stopped once the reload is issued.
        assertFalse(swipe.isRefreshing());

        // callPage invokes the appWebView bridge by reflection as page script would; the looper is
        // idled after each call so any work the bridge posts to the main thread has run before the
        // check.
        AppStart.callPage(activity, "setRefresh", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(swipe.isEnabled());
        AppStart.callPage(activity, "setRefresh", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(swipe.isEnabled());
    }

    /** Job 7: back walks the history, then goes home, then leaves from the home page. */
    @Test
    public void backWalksHistoryThenHomeThenFinishes() {
        MainActivity activity = launch(launcherIntent());
        WebView web = activity.getWebView();
        activity.getWebViewManager().loadUrl("https://www.news.example/a/1");
        shadowOf(web).setCanGoBack(true);
        // With canGoBack forced true, back only walks the history: one goBack and no home load.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        // With no history left, back loads the home URL instead of leaving.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://www.news.example/m/24sek", shadowOf(web).getLastLoadedUrl());
        // The home page's finish clears the history, so back now has nothing to walk and the
        // activity is still open.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.news.example/m/24sek");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertFalse(activity.isFinishing());

        // A back on the home page with empty history finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Job 8: losing the connection shows the bar; getting it back reloads and hides it. */
    @Test
    public void connectivityChangesShowBarAndReload() {
        MainActivity activity = launch(launcherIntent());
        View bar = activity.findViewById(R.id.no_connectionbar);
        // The receiver reads the active network from ConnectivityManager, so the shadow value is
        // set before the CONNECTIVITY_ACTION broadcast, and the looper is idled to deliver it.
        setOnline(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());

        setOnline(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        // At least one reload is required rather than an exact count.
        assertTrue(shadowOf(activity.getWebView()).getReloadInvocations() >= 1);
    }

    /** Job 19: file inputs ask for the permissions first, then the picked images reach the page. */
    @Test
    public void fileChooserAsksPermissionThenHandsImagesToPage() {
        MainActivity activity = launch(launcherIntent());
        WebView web = activity.getWebView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A one-slot array lets the lambda store the delivered URIs; it stays null until the page
        // callback fires.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        // After the first refusal the rationale dialog points to the app's settings.
        LocalStorage.setStoragePermissionRationaleShowed(activity);
        // True means the callback is kept for later; nothing is delivered while permission is
        // being asked.
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        assertNull(received[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.storage_dialog_body_settings),
                ((TextView) dialog.findViewById(R.id.permissionDialogBody)).getText().toString());
        assertEquals(activity.getString(R.string.later), ((Button) dialog.findViewById(R.id.negativeButton)).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        ((Button) dialog.findViewById(R.id.positiveButton)).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Granting both permissions skips the dialog, and the resolvable capture activity gives
        // the chooser a camera entry in EXTRA_INITIAL_INTENTS.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CaptureActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        // The chooser is started for a result; its EXTRA_INTENT is the image picker from the
        // gallery.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The camera entry's output URI is read before the result, so the test can check that this
        // row is deleted once a gallery image is picked.
        Uri unused = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A result that carries data delivers that data URI alone to the page.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
        // The camera's prepared image row stays empty when a gallery image is picked, so it is removed.
        ContentResolver resolver = activity.getApplicationContext().getContentResolver();
        assertEquals(List.of(unused), shadowOf(resolver).getDeletedUris());

        // The camera entry writes to a prepared image row, which the page gets when the camera returns no data.
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // A result with null data means the camera wrote into its prepared row, so that row's URI
        // is delivered.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, received[0]);
        // The count stays at one from the earlier pick: the delivered row is kept.
        assertEquals(1, shadowOf(resolver).getDeletedUris().size());
    }

    /** Job 20: full-screen video covers the decor and hides the bars; leaving it restores the page. */
    @Test
    public void fullScreenVideoCoversAndRestores() {
        MainActivity activity = launch(launcherIntent());
        WebChromeClient chrome = shadowOf(activity.getWebView()).getWebChromeClient();
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The flag records whether leaving full screen calls the page's custom-view callback.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // Full screen attaches the view directly to the decor FrameLayout.
        assertSame(decor, video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }
}
