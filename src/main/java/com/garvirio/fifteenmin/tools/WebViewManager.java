/*
 * Sets up and drives the activity's WebView and its surrounding UI. It sets the user agent and
 * settings, loads URLs with app headers over a theme-dependent background, and reloads only when
 * the device is online. It also manages the notification permission flow: a system request, or a
 * reusable rationale dialog shown after a delay, with analytics logged on the positive button. Two
 * flags connect it to WebClient. The static new-token flag makes WebClient send the next own-host
 * navigation back through loadUrl, and clearHistory makes WebClient wipe history after the next
 * finished page.
 */
package com.garvirio.fifteenmin.tools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvirio.fifteenmin.BuildConfig;
import com.garvirio.fifteenmin.MainActivity;
import com.garvirio.fifteenmin.R;
import com.garvirio.fifteenmin.fcm.FCMServerUtilities;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class WebViewManager {

    private final FrameLayout contentView;
    private final MainActivity mainActivity;
    private final SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Static, so it is shared by every instance and readable from WebClient without a reference.
     * WebClient clears it after one header-bearing reload.
     */
    private static boolean newTokenAvailable;
    /**
     * Created lazily on first use and reused by later calls, which replace its texts and
     * listeners.
     */
    private AlertDialog notificationsDialog;
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Registered in the constructor because activity-result launchers must be registered before
     * the activity is started. The callback only logs the result.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher;
    private boolean clearHistory = false;
    /**
     * Holds the delayed rationale-dialog task so removePushCallback can cancel it.
     */
    private final Handler pushHandler = new Handler();
    private Runnable pushRunnable = null;

    public WebViewManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.contentView = mainActivity.findViewById(R.id.contentView);
        this.swipeRefreshLayout = mainActivity.findViewById(R.id.swipeContainer);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity);
        this.requestPermissionLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                Log.d("FCM Debug", "Permission granted");
            } else {
                Log.d("FCM Debug", "Permission not granted");
            }
        });
    }

    public void loadUrl(String url) {
        if (url == null) {
            return;
        }
        setBackgroundForParent();
        // Every occurrence of the app prefix is replaced, not only the leading one. A URL starting
        // with the prefix becomes an ordinary https URL.
        if (url.startsWith(Config.APP_PREFIX)) {
            url = url.replace(Config.APP_PREFIX, "https://");
        }
        // Headers from Utilities.getHeader go with this explicit load only. Links the WebView
        // follows on its own do not carry them, which is why WebClient routes some navigations
        // back here.
        Map<String, String> headersMap = Utilities.getHeader(mainActivity);
        Log.d("FCM Debug", "Load with headers: " + headersMap);
        mainActivity.getWebView().loadUrl(url, headersMap);
    }

    public void setSwipeRefreshLayoutStatus(boolean isEnabled) {
        // The state is changed only when it differs from the current one, so repeated calls are
        // harmless.
        if (isEnabled) {
            if (!swipeRefreshLayout.isEnabled()) {
                swipeRefreshLayout.setEnabled(true);
            }
        } else {
            if (swipeRefreshLayout.isEnabled()) {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    public void setupWebView(WebView webView) {
        // The user agent is set first, so every later request carries it.
        setUserAgent(mainActivity);
        WebSettings webSetting = webView.getSettings();
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setAllowFileAccess(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setNeedInitialFocus(false);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are enabled per WebView, which allows embedded content from other
        // hosts to keep its own cookies.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    public void setBackgroundForParent() {
        SharedPreferences prefs = mainActivity.getSharedPreferences(mainActivity.getPackageName(), Context.MODE_PRIVATE);
        // Reads the night-mode flag from preferences named after the package, defaulting to false.
        // The content frame turns dark in night mode and white otherwise, which is visible behind
        // the page while it loads.
        boolean darkModePreference = prefs.getBoolean(Config.PREF_NIGHTMODE, false);
        int mainBackgroundColor = darkModePreference
                ? ContextCompat.getColor(mainActivity, R.color.main_background)
                : ContextCompat.getColor(mainActivity, android.R.color.white);
        contentView.setBackgroundColor(mainBackgroundColor);
    }

    public void reload() {
        // Offline, the call does nothing. clearCache(false) drops only the in-memory cache and
        // keeps disk files, and stopLoading ends any load in progress before reload.
        if (mainActivity.checkInternetConnection()) {
            mainActivity.getWebView().clearCache(false);
            mainActivity.getWebView().stopLoading();
            mainActivity.getWebView().reload();
        }
    }

    public void requestNotificationsPermissionOnStart() {
        if (ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Log.d("FCM Debug", "Permission check: permission granted");
        } else {
            // Below API 33 this condition is false, so whenever the check is not granted the
            // delayed dialog is scheduled instead. On API 33 and up, the system prompt is launched
            // directly only when no rationale is expected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                Log.d("FCM Debug", "Request permission");
            } else {
                pushRunnable = () -> FCMServerUtilities.checkShowNotificationsDialog(mainActivity, false);
                // The dialog is delayed by 20000 ms, which is 20 seconds after startup.
                // removePushCallback cancels it.
                pushHandler.postDelayed(pushRunnable, 20000);
                Log.d("FCM Debug", "Show notifications permission rationale dialog");
            }
        }
    }

    public void removePushCallback() {
        pushHandler.removeCallbacks(pushRunnable);
    }

    public void showNotificationsPermissionDialog() {
        String dialogBody;
        String positiveText;
        if (ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Log.d("FCM Debug", "Permission check: permission granted");
        } else {
            // Picks the wording. On API 33 and up with a rationale expected, the texts offer an
            // in-app request. Otherwise they point the user to system settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                dialogBody = LocalStorage.getNotificationDialogBody(mainActivity);
                positiveText = LocalStorage.getNotificationDialogPositive(mainActivity);
            } else {
                dialogBody = LocalStorage.getNotificationDialogBodySettings(mainActivity);
                positiveText = LocalStorage.getNotificationDialogSettings(mainActivity);
            }
            String negativeText = LocalStorage.getNotificationDialogNegative(mainActivity);
            if (notificationsDialog == null) {
                View dialogView = View.inflate(mainActivity, R.layout.notification_rationale_settings, null);
                notificationsDialog = new AlertDialog.Builder(mainActivity)
                        .setCancelable(false)
                        .setView(dialogView)
                        .create();
            }
            // show() comes before the findViewById calls because the dialog's content view is in
            // place only once it is shown.
            notificationsDialog.show();
            TextView body = notificationsDialog.findViewById(R.id.permissionDialogBody);
            Button positiveButton = notificationsDialog.findViewById(R.id.positiveButton);
            Button negativeButton = notificationsDialog.findViewById(R.id.negativeButton);
            // Draws the negative button as underlined text rather than a filled button.
            negativeButton.getPaint().setUnderlineText(true);
            body.setText(dialogBody);
            positiveButton.setText(positiveText);
            negativeButton.setText(negativeText);
            positiveButton.setOnClickListener(view -> {
                Log.d("FCM Debug", "Positive button click");
                Bundle params = new Bundle();
                // Analytics records a screen_view named by which path the user accepted. The same
                // condition is checked again to pick the action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "GOT IT");
                } else {
                    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "SETTINGS");
                }
                params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "FCMRationaleDialog");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                } else {
                    // Opens the app's notification settings. Both the older
                    // "app_package"/"app_uid" extras and the APP_PACKAGE extra are supplied, so
                    // different system versions can identify the app.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra("app_package", mainActivity.getPackageName());
                    intent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                    mainActivity.startActivity(intent);
                }
                notificationsDialog.dismiss();
            });
            // The dialog is not cancelable, so these two buttons are the only way to close it.
            negativeButton.setOnClickListener(view -> notificationsDialog.dismiss());
            Log.d("FCM Debug", "Dialog shown");
        }
    }

    public void setClearHistory(boolean clear) {
        // Read and reset by WebClient.onPageFinished, so setting it true clears history once,
        // after the next finished page.
        clearHistory = clear;
    }

    public boolean isClearHistory() {
        return clearHistory;
    }

    private String getUserAgent() {
        String identifier = Utilities.getAdvertisingId(mainActivity);
        String vendorId = Utilities.getVendorId(mainActivity);
        // Produces "appId/version Android EmbeddedBrowser" followed by the platform default agent,
        // for example "A/1.0 Android EmbeddedBrowser <default>". Device and vendor IDs are
        // appended only when non-empty, and the package ID is always appended last.
        String userAgent = String.format("%s/%s Android EmbeddedBrowser " + WebSettings.getDefaultUserAgent(mainActivity),
                BuildConfig.USER_AGENT_APP_ID, BuildConfig.VERSION_NAME);
        if (identifier.length() > 0) {
            userAgent += " DeviceUID: " + identifier;
        }
        if (vendorId.length() > 0) {
            userAgent += " VendorUID: " + vendorId;
        }
        userAgent += " AppPkgID: " + BuildConfig.APPLICATION_ID;
        Log.d("Debug useragent", userAgent);
        return userAgent;
    }

    public void setUserAgent(MainActivity mainActivity) {
        // Applied to the activity's WebView and computed fresh on each call.
        mainActivity.getWebView().getSettings().setUserAgentString(getUserAgent());
    }

    public static void setNewTokenAvailable(boolean available) {
        // Setting this true makes WebClient reload the next own-host navigation through loadUrl,
        // so fresh headers are sent. WebClient then sets it back to false.
        newTokenAvailable = available;
    }

    public static boolean isNewTokenAvailable() {
        return newTokenAvailable;
    }

}
