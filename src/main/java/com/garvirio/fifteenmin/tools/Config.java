/*
 * Holds app-wide constants: the app link prefix, the default site address and home path,
 * preference keys, a splash wait value and the addresses treated as home.
 */
package com.garvirio.fifteenmin.tools;

public class Config {

    public static final String APP_PREFIX = "15min://";
    public static final String PREF_MAIN_URL = "main_url";
    public static final String URL_DEFAULT_MAIN = "https://www.news.example";
    public static final String URL_HOMEPAGE = "/m/24sek";
    public static final int TIME_SPLASHSCREEN_WAIT = 1333;
    /**
     * Each spelling is a separate literal string, with or without scheme, www or trailing slash;
     * no normalising is done here.
     */
    public static final String[] HOME_URLS = {"https://www.news.example/m/24sek", "www.news.example/m/24sek", "news.example/m/24sek", "https://www.news.example/m/", "https://www.news.example/m", "www.news.example/m/", "www.news.example/m", "news.example/m/", "news.example/m", "https://www.news.example/", "https://www.news.example", "www.news.example/", "www.news.example", "news.example/", "news.example"};
    public static final String PREF_NIGHTMODE = "pref_nightmode";
    public static final String PREF_APP_FONT_SIZE = "pref_font_size_new";
    public static final String ID_GOOGLE_LOGIN = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
}
