/*
 * Hosts the app's single WebView screen. It sets up the splash hold, image loading, notification
 * channels, push registration and the sign-in clients, then loads either a URL stored from a push
 * click action or the configured homepage. New pages are requested from several places:
 * onNewIntent (push extras, app links, VIEW intents), the back callback, the connectivity receiver
 * and the JavaScript bridge named appWebView. Facebook, Google and Microsoft sign-in share
 * login_redirect_uri. Each flow stores the page's redirect URL, then on success loads it with the
 * token appended and clears it. Lifecycle methods share preferences stored under the package name:
 * onPause writes a last_used time that onResume reads, and an initialized flag lets the first
 * onResume skip work that onCreate already did.
 */
package com.garvirio.fifteenmin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.DeviceLoginManager;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garvirio.fifteenmin.adapters.HomeUrlAdapter;
import com.garvirio.fifteenmin.events.LoadAdIdEvent;
import com.garvirio.fifteenmin.fcm.FCMServerUtilities;
import com.garvirio.fifteenmin.tools.ChromeClient;
import com.garvirio.fifteenmin.tools.Config;
import com.garvirio.fifteenmin.tools.Cookies;
import com.garvirio.fifteenmin.tools.Utilities;
import com.garvirio.fifteenmin.tools.WebClient;
import com.garvirio.fifteenmin.tools.WebViewManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.microsoft.identity.client.AcquireTokenSilentParameters;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SignInParameters;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity {

    /**
     * Preferences key for the debug flag that loadDebug toggles; when it is set, onCreate shows a
     * toast at launch.
     */
    private static final String DEVELOPER_MODE = "developerMode";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; onResume reloads the homepage when the last pause is older
     * than this.
     */
    private static final long HALF_HOUR = 30 * 60 * 1000;
    /**
     * False until the first onResume after creation. That first call only flips it, because
     * initWebView has already registered the connectivity receiver and loaded a page, so the full
     * resume work runs only on later resumes.
     */
    private boolean initialized = false;

    /**
     * Assigned when loadDebug shows the dialog; the editor and list listeners dismiss the dialog
     * through this field, and they can only fire after it is assigned.
     */
    private AlertDialog mDebugDialog;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Re-checks connectivity on each CONNECTIVITY_ACTION broadcast. It is registered in
     * initWebView and on later resumes, and unregistered in onPause, so it listens between those
     * points.
     */
    private final BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkInternetConnection();
        }
    };

    private View noInternetInfoView;
    private ProgressBar progressBar;
    private WebViewManager webViewManager;

    /**
     * Same object as this; used inside callbacks that need the activity.
     */
    private AppCompatActivity mainActivity;
    private CallbackManager fbCallbackManager;
    private GoogleSignInClient mGoogleSignInClient;
    private AppUpdateManager appUpdateManager;

    private ISingleAccountPublicClientApplication mMicrosoftSingleAccountApp;
    /**
     * Registered as a field initializer, which satisfies registerForActivityResult's need to be
     * called before the activity starts. Results other than RESULT_OK, such as a dismissed
     * chooser, never reach handleGoogleSignInResult.
     */
    private final ActivityResultLauncher<Intent> googleSignInActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    handleGoogleSignInResult(task);
                }
            });

    /**
     * Scopes used for both silent and interactive Microsoft sign-in; Arrays.asList returns a List,
     * which is why the cast in signInWithMicrosoft succeeds.
     */
    Collection<String> microsoftScopes = Arrays.asList("openid", "profile", "email", "user.read");
    /**
     * Redirect URL from the latest sign-in request; a new request overwrites it, so only one
     * sign-in can be pending at a time.
     */
    private String login_redirect_uri = "";

    /**
     * Runs the Play in-app update flow; its result is ignored.
     */
    private final ActivityResultLauncher<IntentSenderRequest> requestUpdateLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {}
    );

    /**
     * Set-up runs in a fixed order. The window feature and splash come before the layout, then
     * singletons and views, the async Microsoft client, a draw hold for the splash delay and push
     * registration. initWebView comes last because it uses webViewManager, the views and the
     * cookie settings made here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; this one lets contextual action
        // bars, such as for text selection, overlay the content instead of pushing it down.
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.activity_main);

        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Hidden system bars reappear temporarily on a swipe instead of staying shown.
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Initializes the image loader singleton with memory and disk caching as the default for
        // every display call.
        ImageLoader.getInstance().init(config);

        mainActivity = this;
        webViewManager = new WebViewManager(this);
        appUpdateManager = AppUpdateManagerFactory.create(this);

        noInternetInfoView = findViewById(R.id.no_connectionbar);
        progressBar = findViewById(R.id.progressBar);
        Cookies.setCookieSettings();

        fbCallbackManager = CallbackManager.Factory.create();
        // Builds the MSAL single-account client asynchronously from the raw config;
        // mMicrosoftSingleAccountApp stays null until onCreated runs, and an error leaves it null.
        PublicClientApplication.createSingleAccountPublicClientApplication(this,
                R.raw.auth_config_single_account, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
            @Override
            public void onCreated(ISingleAccountPublicClientApplication application) {
                mMicrosoftSingleAccountApp = application;
            }
            @Override
            public void onError(MsalException exception) {
                Log.d("AAA", "ERROR");
            }
        });

        final View content = findViewById(android.R.id.content);

        // A pre-draw listener that returns false cancels every frame, so the splash screen stays
        // up; the delayed removal lets drawing resume after BuildConfig.SPLASHSCREEN_WAIT_TIME ms.
        final ViewTreeObserver.OnPreDrawListener predrawListener = () -> false;
        content.getViewTreeObserver().addOnPreDrawListener(predrawListener);
        new Handler().postDelayed(() ->
                content.getViewTreeObserver().removeOnPreDrawListener(predrawListener), BuildConfig.SPLASHSCREEN_WAIT_TIME);

        // All app preferences live in the file named after the package, which every method here
        // reads and writes.
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (sharedPref.getBoolean(DEVELOPER_MODE, false)) {
            Toast.makeText(this, "Debugging is enabled", Toast.LENGTH_SHORT).show();
        }

        Utilities.retrieveVendorId(this);
        createNotificationChannel();
        FCMServerUtilities.register(this);
        getWebViewManager().requestNotificationsPermissionOnStart();

        initWebView();
    }

    /**
     * Configures the WebView, its clients and JavaScript bridge, the first load, the connectivity
     * receiver and back handling; it is called once, from onCreate.
     */
    protected void initWebView() {
        SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Remote debugging of page content follows the stored developer-mode preference, read on
        // each call.
        WebView.setWebContentsDebuggingEnabled(sharedPref.getBoolean(Utilities.getDeveloperModeKey(), false));
        webView = findViewById(R.id.webView);
        getWebViewManager().setupWebView(webView);

        WebClient webclient = new WebClient(this);
        ChromeClient chromeClient = new ChromeClient(this, webView);

        webView.setWebViewClient(webclient);
        webView.setWebChromeClient(chromeClient);

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads through WebViewManager and clears the spinner at once rather
        // than waiting for the page.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getWebViewManager().reload();
            swipeRefreshLayout.setRefreshing(false);
        });

        // Exposed to pages as window.appWebView. WebView calls these methods on a background
        // thread, so UI work is posted with runOnUiThread. setRefresh lets the page switch
        // pull-to-refresh on or off, pushDialog asks for the notifications prompt only while
        // notifications are off, and pushEnabled reports the current state synchronously.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setRefresh(boolean refresh) {
                runOnUiThread(() -> getWebViewManager().setSwipeRefreshLayoutStatus(refresh));
            }
            @JavascriptInterface
            public void pushDialog() {
                if (!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                    runOnUiThread(() -> FCMServerUtilities.checkShowNotificationsDialog(MainActivity.this, true));
                }
            }
            @JavascriptInterface
            public boolean pushEnabled() {
                return NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
            }
        }, "appWebView");

        // A click-action URL wins over the homepage when it is http or https, and the update
        // prompt is checked only on the homepage path. With no network nothing loads here;
        // checkInternetConnection can load the same choice once the connection returns.
        String clickAction = Utilities.getClickAction(this);
        if (Utilities.isNetworkAvailable(this)) {
            if (clickAction != null && isWebUrl(clickAction)) {
                webViewManager.loadUrl(clickAction);
            } else {
                webViewManager.loadUrl(Utilities.getHomepage(this));
                checkForUpdates();
            }
        }

        // Registered here for the first resume; onResume registers again only on later resumes,
        // after onPause has unregistered it.
        registerReceiver(connectivityChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Back first walks the WebView history. With no history, or with the clear-history flag
        // set, it finishes on the homepage or when the flag is set; otherwise it sets the flag and
        // loads the homepage. Example: back on an article with no history loads the homepage with
        // the flag set, and the next back, while the flag is still set, finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack() && !webViewManager.isClearHistory()) {
                    webView.goBack();
                } else {
                    if (Utilities.isHomeUrl(webView.getUrl(), Utilities.getHomepage(getBaseContext()))
                            || webViewManager.isClearHistory()) {
                        finish();
                    } else {
                        webViewManager.setClearHistory(true);
                        webViewManager.loadUrl(Utilities.getHomepage(mainActivity));
                    }
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();

        getWebViewManager().removePushCallback();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the catch absorbs that.
        try {
            unregisterReceiver(connectivityChangeReceiver);
        } catch (RuntimeException ignored) {
        }

        Cookies.syncCookies();

        SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Read by onResume to decide whether to return to the homepage.
        editor.putLong("last_used", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * The first call after creation only sets initialized and posts the ad-ID event. Later resumes
     * re-prompt for notifications, register the receiver again, may reset to the homepage and
     * resume a pending immediate update.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (initialized && !isFinishing()) {
            if (!NotificationManagerCompat.from(mainActivity).areNotificationsEnabled()) {
                FCMServerUtilities.checkShowNotificationsDialog(this, false);
            }

            registerReceiver(connectivityChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Only an ACTION_MAIN intent triggers the stale-session reset; a resume caused by a
            // push or link intent, which onNewIntent stores with setIntent, keeps its page.
            if (getIntent() != null && Objects.equals(getIntent().getAction(), Intent.ACTION_MAIN)) {
                SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                long lastUsed = pref.getLong("last_used", 0);
                // 0 means no pause has been recorded yet; returning here also skips the update
                // check and the ad-ID event below.
                if (lastUsed == 0) {
                    return;
                }
                long halfAnHourAgo = System.currentTimeMillis() - HALF_HOUR;
                // Example: paused at t and resumed at t + 31 minutes gives lastUsed < now −
                // 1,800,000. The view is scrolled to the top, given a zero-velocity fling and sent
                // to the homepage. At t + 29 minutes the page is kept.
                if (lastUsed < halfAnHourAgo) {
                    webView.scrollTo(0, 0);
                    webView.flingScroll(0, 0);
                    getWebViewManager().loadUrl(Utilities.getHomepage(getBaseContext()));
                }
            }

            // Resumes an immediate update that the app had already started and that is still in
            // progress; new updates are only offered in checkForUpdates.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, requestUpdateLauncher,
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                }
            });
        } else {
            initialized = true;
        }
        // onEvent receives this because onStart registered the activity with EventBus.
        EventBus.getDefault().post(new LoadAdIdEvent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Cookies.syncCookies();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts from onStart to onStop, so the event posted in onResume is delivered
        // and none arrive while the activity is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * BACKGROUND mode keeps this off the main thread, which getAdvertisingIdInfo requires because
     * it blocks. On failure only the stack trace is printed and setAdvertisingId is not called.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(LoadAdIdEvent event) {
        try {
            String id = AdvertisingIdClient.getAdvertisingIdInfo(this).getId();
            Utilities.setAdvertisingId(this, id);
        } catch (IOException | GooglePlayServicesRepairableException
                 | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a debug dialog for toggling developer mode and choosing the homepage URL, either typed
     * or picked from preset resource arrays. A choice goes through onDebugOk, which restarts the
     * app.
     */
    public void loadDebug() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_debug_home_url, null);

        final SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // Current homepage from preferences, with a built-in fallback when none is stored; it
        // fills the editor and preselects a preset.
        final String mainUrl = sharedPreferences.getString(Config.PREF_MAIN_URL, "https://www.newsportal.example");

        // Titles and URLs are parallel arrays: the list shows titles and a tapped position indexes
        // the URLs, so both resource arrays must have the same order and length.
        final ArrayList<String> homeUrlsTitles = new ArrayList<>();
        final List<String> homeUrlsList = new ArrayList<>();
        Collections.addAll(homeUrlsTitles, getResources().getStringArray(R.array.debug_home_names));
        Collections.addAll(homeUrlsList, getResources().getStringArray(R.array.debug_home_urls));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_debug);
        builder.setCancelable(false);

        CheckBox developerInfo = dialogView.findViewById(R.id.item_settings_checkBox);
        developerInfo.setChecked(sharedPreferences.getBoolean(DEVELOPER_MODE, false));
        developerInfo.setText(R.string.debug_mode);
        // Saved as soon as the box changes, whether or not a URL is then chosen.
        developerInfo.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            sharedPreferences.edit().putBoolean(DEVELOPER_MODE, isChecked).apply();
            if (isChecked) {
                Toast.makeText(MainActivity.this, "Debugging is enabled", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "Debugging is disabled", Toast.LENGTH_SHORT).show();
            }
        });

        final EditText editText = dialogView.findViewById(R.id.setting_home_url);
        editText.setText(mainUrl);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL covers Enter on a hardware keyboard and IME_ACTION_DONE the soft keyboard's
            // done action; either one applies the typed text as the new homepage.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                onDebugOk(editText.getText().toString());
                mDebugDialog.dismiss();
                return true;
            }
            return false;
        });

        HomeUrlAdapter adapter = new HomeUrlAdapter(this, R.layout.item_settings_select_dialog, homeUrlsTitles);
        // Preselects the first preset whose URL equals the stored one, ignoring case; with no
        // match the adapter keeps its default selection.
        for (int i = 0; i < homeUrlsList.size(); i++) {
            if (homeUrlsList.get(i).equalsIgnoreCase(mainUrl)) {
                adapter.setSelectedIndex(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }

        ListView listView = dialogView.findViewById(R.id.settings_select_dialog_list);
        listView.setAdapter(adapter);
        // Tapping a row applies the URL at the same index in homeUrlsList.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            mDebugDialog.dismiss();
            onDebugOk(homeUrlsList.get(position));
        });

        // Closing only dismisses the dialog; apart from the checkbox, which saves on change,
        // nothing is stored.
        builder.setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());
        builder.setView(dialogView);
        mDebugDialog = builder.show();
    }

    /**
     * Stores the new homepage, re-applies and syncs cookies and clears the WebView cache,
     * including disk files. It then starts the app's launch intent with FLAG_ACTIVITY_CLEAR_TASK
     * so the app starts again and reads the new URL.
     */
    private void onDebugOk(String newHost) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .putString(Config.PREF_MAIN_URL, newHost)
                .apply();
        Cookies.setCookieSettings();
        Cookies.syncCookies();
        webView.clearCache(true);
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Dispatches orientationchange and resize inside the page 250 ms after a configuration change,
     * which gives the layout time to settle. The script calls the page's $ function, so it only
     * runs on pages that define it.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        webViewManager.loadUrl("javascript:(function(){var timeout = function(){$(function(){window.dispatchEvent(new Event('orientationchange'));window.dispatchEvent(new Event('resize'));}());};setTimeout(timeout, 250);})();");
    }

    /**
     * Routes a new intent in priority order: a click_action extra from a push, then an app-link
     * target, then a VIEW intent with data. It then stores the intent with setIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("click_action")) {
            String url = intent.getStringExtra("click_action");
            // parseCommand gets the value first. Only when it returns false is the value loaded,
            // and only if it is an http or https URL.
            if (!Utilities.parseCommand(webView, url, this) && isWebUrl(url)) {
                webViewManager.loadUrl(url);
            }
        } else {
            Uri appLinkData = AppLinks.getTargetUrlFromInboundIntent(this, intent);
            if (appLinkData != null) {
                String url = appLinkData.toString();
                url = url.replaceAll("(?i)min15:", "https:");
                if (isWebUrl(url)) {
                    webViewManager.loadUrl(url);
                }
            } else {
                String action = intent.getAction();
                Uri data = intent.getData();
                if (action != null && data != null && action.equals(Intent.ACTION_VIEW)) {
                    try {
                        // java.net.URL throws for unknown protocols, so such data ends in the
                        // empty catch before isWebUrl is reached.
                        URL url = new URL(data.toString());
                        String urlString = url.toString();
                        if (isWebUrl(urlString)) {
                            webViewManager.loadUrl(urlString);
                        }
                    } catch (MalformedURLException e) {
                    }
                }
            }
        }
        // Later getIntent calls, such as the ACTION_MAIN check in onResume, see this intent.
        setIntent(intent);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * On API 26+ creates three push channels, all public on the lock screen: important (high
     * importance, vibration, lights), day (default importance, vibration) and night (low
     * importance). Creating an existing id again does not reset importance or other settings the
     * user has changed. Below API 26 nothing is done.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager nm = getSystemService(NotificationManager.class);

            NotificationChannel importantChannel =
                    NotificationChannelHelper.create(getString(R.string.fcm_channel_id_important),
                            getString(R.string.fcm_channel_name_important),
                            NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel dayChannel =
                    NotificationChannelHelper.create(getString(R.string.fcm_channel_id_day),
                            getString(R.string.fcm_channel_name_day),
                            NotificationManager.IMPORTANCE_DEFAULT);
            NotificationChannel nightChannel =
                    NotificationChannelHelper.create(getString(R.string.fcm_channel_id_night),
                            getString(R.string.fcm_channel_name_night),
                            NotificationManager.IMPORTANCE_LOW);

            importantChannel.enableVibration(true);
            importantChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            importantChannel.enableLights(true);
            dayChannel.enableVibration(true);
            dayChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nightChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            nm.createNotificationChannel(importantChannel);
            nm.createNotificationChannel(dayChannel);
            nm.createNotificationChannel(nightChannel);
        }
    }

    /**
     * Facebook login reports through this older callback; only its request codes are passed to
     * fbCallbackManager, which then calls the callback registered in signInWithFacebook.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts Facebook login for the page's redirect URL. The callback is registered before login
     * so the result routed by onActivityResult reaches it. On success the token is also stored in
     * Utilities.FB_TOKEN, and the redirect is loaded with token_type=fb and the token appended,
     * e.g. /cb?x=1 becomes /cb?x=1&token_type=fb&token=T.
     */
    public void signInWithFacebook(String url) {
        login_redirect_uri = url;
        LoginManager.getInstance().registerCallback(fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        String token = loginResult.getAccessToken().getToken();
                        Utilities.FB_TOKEN = token;
                        Uri.Builder redirectUriWithToken = Uri.parse(login_redirect_uri).buildUpon();
                        redirectUriWithToken.appendQueryParameter("token_type", "fb");
                        redirectUriWithToken.appendQueryParameter("token", token);
                        // Stops any load in progress before the redirect is loaded.
                        webView.stopLoading();
                        webViewManager.loadUrl(redirectUriWithToken.build().toString());
                        login_redirect_uri = null;
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        // An authorization error while a token is stored logs out and tells the
                        // user; other errors and a cancel leave the page as it is.
                        if (exception instanceof FacebookAuthorizationException
                                && AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut();
                            Toast.makeText(MainActivity.this,
                                    R.string.facebook_access_token_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onCancel() {}
                });

        DeviceLoginManager deviceLoginManager = new DeviceLoginManager();
        // Requests the public_profile and email read permissions.
        deviceLoginManager.logInWithReadPermissions(this,
                Arrays.asList("public_profile", "email"));
    }

    /**
     * Builds a client that asks for a server auth code and email. It signs out first so the
     * account chooser appears again instead of reusing the last account, then launches the
     * chooser. The result returns through googleSignInActivityResultLauncher.
     */
    @SuppressWarnings("deprecation")
    public void signInWithGoogle(String url) {
        login_redirect_uri = url;
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        googleSignInActivityResultLauncher.launch(signInIntent);
    }

    /**
     * With a cached Microsoft account it requests a token silently and, on success, loads the
     * redirect with token_type=microsoft. With no account, or if loading the account fails, it
     * falls back to the interactive requestMicrosoftLogin. A failed silent request only signs out
     * and loads nothing.
     */
    @SuppressWarnings("deprecation")
    public void signInWithMicrosoft(String url) {
        login_redirect_uri = url;

        mMicrosoftSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(@Nullable final IAccount activeAccount) {
                if (activeAccount != null) {
                    AcquireTokenSilentParameters silentParameters =
                            new AcquireTokenSilentParameters.Builder()
                                    .withScopes((List<String>) microsoftScopes)
                                    .forAccount(activeAccount)
                                    .fromAuthority(activeAccount.getAuthority())
                                    .withCallback(new SilentAuthenticationCallback() {
                                        @Override
                                        public void onSuccess(IAuthenticationResult authenticationResult) {
                                            String token = authenticationResult.getAccessToken();
                                            Utilities.MICROSOFT_TOKEN = token;
                                            Uri.Builder redirectUriWithToken =
                                                    Uri.parse(login_redirect_uri).buildUpon();
                                            redirectUriWithToken.appendQueryParameter("token_type", "microsoft");
                                            redirectUriWithToken.appendQueryParameter("token", token);
                                            webView.stopLoading();
                                            webViewManager.loadUrl(redirectUriWithToken.build().toString());
                                            login_redirect_uri = null;
                                        }
                                        @Override
                                        public void onError(MsalException exception) {
                                            signOutOfMicrosoft();
                                        }
                                    }).build();
                    mMicrosoftSingleAccountApp.acquireTokenSilentAsync(silentParameters);
                } else {
                    requestMicrosoftLogin();
                }
            }
            @Override
            public void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount) {}
            @Override
            public void onError(@NonNull MsalException exception) {
                requestMicrosoftLogin();
            }
        });
    }

    /**
     * Sign-out errors are ignored, whether reported to the callback or thrown, including the
     * exception thrown while the client is still null.
     */
    public void signOutOfMicrosoft() {
        try {
            mMicrosoftSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
                @Override
                public void onSignOut() {}
                @Override
                public void onError(@NonNull MsalException exception) {}
            });
        } catch (Exception ignored) {}
    }

    /**
     * Interactive sign-in shown over this activity. On success it loads the redirect with
     * token_type=microsoft, as the silent path does; errors and a cancel leave the page unchanged.
     */
    private void requestMicrosoftLogin() {
        SignInParameters parameters = SignInParameters.builder()
                .withScopes(microsoftScopes)
                .withActivity(this)
                .withCallback(new AuthenticationCallback() {
                    @Override
                    public void onSuccess(IAuthenticationResult authenticationResult) {
                        String token = authenticationResult.getAccessToken();
                        Utilities.MICROSOFT_TOKEN = token;
                        Uri.Builder redirectUriWithToken =
                                Uri.parse(login_redirect_uri).buildUpon();
                        redirectUriWithToken.appendQueryParameter("token_type", "microsoft");
                        redirectUriWithToken.appendQueryParameter("token", token);
                        webView.stopLoading();
                        webViewManager.loadUrl(redirectUriWithToken.build().toString());
                        login_redirect_uri = null;
                    }
                    @Override
                    public void onError(MsalException exception) {}
                    @Override
                    public void onCancel() {}
                })
                .build();
        mMicrosoftSingleAccountApp.signIn(parameters);
    }

    /**
     * getResult throws ApiException on a failed sign-in, and the exception is ignored. On success
     * the server auth code, not an access token, is stored in Utilities.GOOGLE_AUTH_CODE and sent
     * as auth_code with token_type=google. The client then signs out so the next request starts
     * fresh.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String token = account.getServerAuthCode();
            Utilities.GOOGLE_AUTH_CODE = token;
            Uri.Builder redirectUriWithToken =
                    Uri.parse(login_redirect_uri).buildUpon();
            redirectUriWithToken.appendQueryParameter("token_type", "google");
            redirectUriWithToken.appendQueryParameter("auth_code", token);
            webViewManager.loadUrl(redirectUriWithToken.build().toString());
            login_redirect_uri = null;
            mGoogleSignInClient.signOut();
        } catch (ApiException ignored) {}
    }

    /**
     * Called on each connectivity broadcast. Offline, it slides the banner up if it is not already
     * shown. Online with the banner showing, it reloads the current page, or loads the click
     * action or homepage as initWebView would when nothing has loaded yet (getUrl is null), then
     * slides the banner away. Returns whether the network is available.
     */
    public boolean checkInternetConnection() {
        boolean enabled = Utilities.isNetworkAvailable(MainActivity.this);
        if (!enabled) {
            if (noInternetInfoView != null && noInternetInfoView.getVisibility() != View.VISIBLE) {
                noInternetInfoView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.bottom_move_up));
                noInternetInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            // Testing for != GONE limits the reload to once per outage rather than once per online
            // broadcast.
            if (noInternetInfoView != null && noInternetInfoView.getVisibility() != View.GONE) {
                if (webView.getUrl() != null) {
                    webView.reload();
                } else {
                    String clickAction = Utilities.getClickAction(MainActivity.this);
                    if (clickAction != null && isWebUrl(clickAction)) {
                        getWebViewManager().loadUrl(clickAction);
                    } else {
                        getWebViewManager().loadUrl(Utilities.getHomepage(MainActivity.this));
                    }
                }
                noInternetInfoView.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.bottom_move_down));
                noInternetInfoView.setVisibility(View.GONE);
            }
        }
        return enabled;
    }

    /**
     * Shows the bar for any progress below 100 and hides it 500 ms after progress reaches 100.
     * Example: 30 on a hidden bar shows it, and 100 on a visible bar schedules the hide.
     */
    public void updateProgressBar(int progress) {
        progressBar.setProgress(progress);
        if (progressBar.getVisibility() != View.VISIBLE && progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (progressBar.getVisibility() != View.GONE && progress >= 100) {
            new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 500);
        }
    }

    public WebViewManager getWebViewManager() {
        return webViewManager;
    }


    /**
     * Offers an immediate Play update in a dialog that cannot be cancelled, when one is available
     * and allowed; it is called only after the homepage load in initWebView. The finishing and
     * destroyed checks are needed because the update info arrives asynchronously.
     */
    private void checkForUpdates(){

    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
        // Check if an update is available and an immediate update is allowed.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                && !isFinishing()
                && !isDestroyed()) {
            // Show a custom dialog to ask the user to update.
            AlertDialog updateDialog = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                    .setTitle("Yra naujienų!")
                    .setMessage("Atnaujinkite programėlę ir skaitykite " + getString(R.string.app_name) + " dar patogiau.")
                    .setPositiveButton(getString(R.string.update), (dialog, which) -> {
                        // Start the update flow if the user confirms.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, requestUpdateLauncher, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                    })
                    .setNegativeButton(getString(R.string.later), (dialog, which) -> {
                        // Dismiss the dialog if the user opts to update later.
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .create();
            // The dialog's window exists once create() returns, so the custom animation style is
            // applied before show.
            updateDialog.getWindow().setWindowAnimations(R.style.UpdateDialogAnimation);
            updateDialog.show();
        }
    });


    }
}
