/*
 * Unit checks on Utilities rules that the other tests reach through the WebView: home-URL
 * matching, the header map built from preferences and static sign-in tokens, and which part of the
 * activity's intent supplies the click action. Each test that needs a Context launches
 * MainActivity first and then calls the rule directly.
 */
package com.garvirio.fifteenmin;

import static com.garvirio.fifteenmin.AppStart.launch;
import static com.garvirio.fifteenmin.AppStart.launcherIntent;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garvirio.fifteenmin.tools.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Home URLs match exactly, ignoring case, against the known forms and the configured home page. */
    @Test
    public void homeUrlMatch() {
        // Upper case still matches, so the comparison ignores case.
        assertTrue(Utilities.isHomeUrl("HTTPS://WWW.NEWS.EXAMPLE/M/24SEK", "http://127.0.0.1:8015/m/24sek"));
        // A bare form without scheme or www is one of the accepted home forms.
        assertTrue(Utilities.isHomeUrl("news.example/m/", "http://127.0.0.1:8015/m/24sek"));
        assertTrue(Utilities.isHomeUrl("http://127.0.0.1:8015/m/24sek", "http://127.0.0.1:8015/m/24sek"));
        // A trailing slash is enough to fail, so the match is exact rather than by prefix.
        assertFalse(Utilities.isHomeUrl("https://www.news.example/m/24sek/", "http://127.0.0.1:8015/m/24sek"));
        assertFalse(Utilities.isHomeUrl("https://www.news.example/a/1", "http://127.0.0.1:8015/m/24sek"));
    }

    /** The header set follows the settings and carries each sign-in token only while it is known. */
    @Test
    public void headerSetFollowsSettingsAndTokens() {
        MainActivity activity = launch(launcherIntent());
        // commit makes the values visible to getHeader at once: nightmode true gives 1, font index
        // 2 gives large, developerMode gives app-debug 1.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("pref_nightmode", true).putInt("pref_font_size_new", 2).putBoolean("developerMode", true).commit();
        // The tokens are static fields, so they are reset in finally to keep them from reaching
        // later tests.
        Utilities.GOOGLE_AUTH_CODE = "g";
        // An empty token counts as unknown, so app-token-fb must be missing from the map.
        Utilities.FB_TOKEN = "";
        Utilities.MICROSOFT_TOKEN = "m";
        try {
            Map<String, String> headers = Utilities.getHeader(activity);
            assertEquals("1", headers.get("app-nightmode"));
            assertEquals("large", headers.get("app-font-size"));
            assertEquals("1", headers.get("app-debug"));
            assertEquals("g", headers.get("app-auth-code-google"));
            assertEquals("m", headers.get("app-token-microsoft"));
            assertFalse(headers.containsKey("app-token-fb"));
        } finally {
            Utilities.GOOGLE_AUTH_CODE = "";
            Utilities.MICROSOFT_TOKEN = "";
        }
    }

    /** The click action comes from the app link first, then the click_action extra, then the data URI. */
    @Test
    public void clickActionPrecedence() {
        MainActivity activity = launch(launcherIntent());
        // A plain launcher intent has none of the three sources, so the result is null.
        assertNull(Utilities.getClickAction(activity));
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://www.news.example/link");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.news.example/data"))
                .putExtra("click_action", "https://www.news.example/extra").putExtra("al_applink_data", appLink);
        // setIntent replaces the intent getClickAction reads; removing one source at a time below
        // exposes the next in line.
        activity.setIntent(intent);
        assertEquals("https://www.news.example/link", Utilities.getClickAction(activity));
        intent.removeExtra("al_applink_data");
        assertEquals("https://www.news.example/extra", Utilities.getClickAction(activity));
        intent.removeExtra("click_action");
        assertEquals("https://www.news.example/data", Utilities.getClickAction(activity));
    }
}
