/*
 * Static helpers over the process-wide WebView CookieManager: one turns cookie acceptance on, and
 * the other flushes cookies to persistent storage.
 */
package com.garvirio.fifteenmin.tools;

import android.webkit.CookieManager;

public class Cookies {

    public static void setCookieSettings() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true); // Accept cookies in the web view
    }

    public static void syncCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.flush();
    }
}
