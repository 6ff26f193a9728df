/*
 * Routes and watches page loads in the app's WebView. Navigation requests go through
 * shouldOverrideUrlLoading: mail, phone and app-command links go to handlers, pages on the app's
 * own hosts stay in the WebView, and other hosts open in a Custom Tab or an external app. When a
 * main-frame load fails, the client shows a splash view and schedules a reload one second later.
 * onPageFinished hides the splash, cancels any pending retry, and acts on the clear-history flag
 * held by WebViewManager.
 */
package com.garvirio.fifteenmin.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garvirio.fifteenmin.MainActivity;
import com.garvirio.fifteenmin.R;
import com.garvirio.fifteenmin.fcm.FCMServerUtilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class WebClient extends WebViewClient {

    /**
     * Connection splash laid over the content. It is shown while a main-frame load fails and
     * hidden when a load finishes without an error.
     */
    private final RelativeLayout mSplash;
    private final MainActivity mainActivity;
    /**
     * The client holds only the latest scheduled retry, so onPageFinished can cancel it. A newer
     * error overwrites the reference, and an earlier post can then no longer be cancelled.
     */
    private final Handler connectionHandler = new Handler();
    private Runnable connectionRunnable = null;
    /**
     * Recomputed on every own-host navigation. While true, external links open through ACTION_VIEW
     * instead of a Custom Tab.
     */
    private boolean canGoOutside = false;
    /**
     * Set by a network error and cleared only when the retry runs. In between, onPageFinished
     * leaves the splash showing and keeps the retry scheduled.
     */
    private boolean mError = false;

    public WebClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        mSplash = mainActivity.findViewById(R.id.connectionSplash);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors in subresources such as images or scripts are ignored. Only a failure of the page
        // itself triggers the splash and the retry.
        if (request.isForMainFrame()) {
            mError = true;
            mSplash.setVisibility(View.VISIBLE);
            // mError is reset before the reload. If the retried load then finishes cleanly,
            // onPageFinished can hide the splash.
            connectionRunnable = () -> {
                mError = false;
                mainActivity.getWebViewManager().reload();
            };
            connectionHandler.postDelayed(connectionRunnable, 1000);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors do not set mError. When the server's error page itself finishes loading,
        // onPageFinished hides the splash and removes this retry before its one second has passed.
        if (request.isForMainFrame()) {
            mSplash.setVisibility(View.VISIBLE);
            connectionRunnable = () -> mainActivity.getWebViewManager().reload();
            connectionHandler.postDelayed(connectionRunnable, 1000);
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself. If no app can handle the
        // intent, the exception is swallowed and the link does nothing.
        if (url.startsWith("mailto:")) {
            Intent mIntent = new Intent(Intent.ACTION_SENDTO);
            mIntent.setData(Uri.parse(url));
            try {
                mainActivity.startActivity(mIntent);
            } catch (Exception e) {
                //ActivityNotFoundException
            }
            return true;
        }
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                mainActivity.startActivity(intent);
            } catch (Exception e) {
                //ActivityNotFoundException
            }
            return true;
        }

        // App-command URLs never load as pages. Utilities.parseCommand handles them against the
        // current WebView.
        if (url.startsWith("min15://")) {
            Utilities.parseCommand(view, url, mainActivity);
            return true;
        }

        // With no activity or no connection, control falls through to the final return true, so
        // the navigation is dropped.
        if (mainActivity != null) {
            if (mainActivity.checkInternetConnection()) {
                // Only the host is compared, without the scheme. A URL with no host, or one that
                // fails to parse, takes the last else branch and goes to the system.
                String domain = getDomainName(url, false);
                if (domain != null && !domain.equals("")) {
                    mainActivity.getWebViewManager().setSwipeRefreshLayoutStatus(true);
                    // Own hosts are the two fixed domains plus the host of the configured
                    // homepage. Subdomains of each count as well.
                    if (isHostOrSubdomain(domain, "15cdn.lt") || isHostOrSubdomain(domain, "15min.lt")
                            || isHostOrSubdomain(domain, getDomainName(Utilities.getHomepage(mainActivity), false))) {
                        canGoOutside = (url.contains("prenumerata/uzsakyti")) || (url.contains("app/open-in-browser"));
                        // Loading through WebViewManager.loadUrl attaches the app's request
                        // headers. A pending new-token flag is consumed here so the headers are
                        // resent once. Otherwise return false lets the WebView load the URL itself
                        // without extra headers.
                        if (url.endsWith("/m/pranesimu-nustatymai") || WebViewManager.isNewTokenAvailable()) {
                            mainActivity.getWebViewManager().loadUrl(url);
                            WebViewManager.setNewTokenAvailable(false);
                            return true;
                        } else {
                            return false;
                        }
                    } else if (!canGoOutside) {
                        // The same colour parameters are used for light and dark schemes, so the
                        // tab looks the same in both.
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
                                .setToolbarColor(ContextCompat.getColor(mainActivity, R.color.main_background))
                                .setSecondaryToolbarColor(ContextCompat.getColor(mainActivity, R.color.text_primary))
                                .build();
                        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, params);
                        builder.setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, params);
                        builder.setStartAnimations(mainActivity, R.anim.bottom_move_up, R.anim.bottom_move_down);
                        builder.setExitAnimations(mainActivity, R.anim.bottom_move_up, R.anim.bottom_move_down);
                        CustomTabsIntent customTabsIntent = builder.build();
                        try {
                            customTabsIntent.launchUrl(mainActivity, Uri.parse(url));
                        } catch (Exception e) {
                            //ActivityNotFoundException
                        }
                        return true;
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            mainActivity.startActivity(intent);
                        } catch (Exception e) {
                            //ActivityNotFoundException
                        }
                        return true;
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        mainActivity.startActivity(intent);
                    } catch (Exception e) {
                        //ActivityNotFoundException
                    }
                    return true;
                }
            }
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The newer callback delegates to the string overload, so both API paths follow the same
        // rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // While an error retry is still outstanding, the splash stays up and the retry is not
        // cancelled.
        if (!mError) {
            if (mSplash.getVisibility() == View.VISIBLE) {
                mSplash.setVisibility(View.GONE);
            }
            if (connectionRunnable != null) {
                connectionHandler.removeCallbacks(connectionRunnable);
                connectionRunnable = null;
            }
        }
        // Opening the notification settings page while notifications are disabled at the system
        // level prompts the user to enable them.
        if (url.contains("/pranesimu-nustatymai") && !NotificationManagerCompat.from(mainActivity).areNotificationsEnabled()) {
            FCMServerUtilities.checkShowNotificationsDialog(mainActivity, true);
        }
        // clearHistory runs after the page finishes, so the back/forward list is emptied but the
        // page just loaded remains. The flag is then reset, making this a one-shot action.
        if (mainActivity.getWebViewManager().isClearHistory()) {
            view.clearHistory();
            mainActivity.getWebViewManager().setClearHistory(false);
        }
    }

    /**
     * The host is lowercased and base is compared as given. The leading dot keeps look-alikes out:
     * with base "b.c", host "a.B.c" matches, but "ab.c" does not.
     */
    private static boolean isHostOrSubdomain(String host, String base) {
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals(base) || normalized.endsWith("." + base);
    }

    /**
     * Returns the URI host, or the host prefixed by scheme and "://" when retainProtocol is set.
     * On a parse failure it returns an empty string, and java.net.URI.getHost returns null for
     * URLs without an authority, such as mailto links.
     */
    public static String getDomainName(String url, boolean retainProtocol) {
        URI uri;
        String domain = "";
        try {
            uri = new URI(url);
            domain = uri.getHost();
            if (retainProtocol) {
                domain = uri.getScheme() + "://" + domain;
            }
        } catch (URISyntaxException e) {
        }
        return domain;
    }

}
