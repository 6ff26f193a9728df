package com.garvirio.fifteenmin;

import static com.garvirio.fifteenmin.AppStart.launch;
import static com.garvirio.fifteenmin.AppStart.launcherIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.garvirio.fifteenmin.tools.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private MainActivity activity;
    private WebView web;
    private ShadowActivity shadow;

    @Before
    public void launchApp() {
        // The tokens are static, so they are emptied before launch to keep values set by another
        // test out of the header and logout checks.
        Utilities.FB_TOKEN = "";
        Utilities.GOOGLE_AUTH_CODE = "";
        Utilities.MICROSOFT_TOKEN = "";
        activity = launch(launcherIntent());
        web = activity.getWebView();
        shadow = shadowOf(activity);
        // Clearing drops whatever launch started, so getNextStartedActivity sees only what a
        // command starts.
        shadow.clearNextStartedActivities();
    }

    /** A command link clicked on the page. */
    private void click(String link) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Every command link must be consumed, not left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        // Idling runs the work the command posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterPassword(String password) {
        // The prompt is the latest dialog; its first EditText, found depth first, takes the
        // password before the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppStart.find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent chooserTarget() {
        // Fails unless the next started activity is a chooser, then returns the intent it wraps.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Job 10: refresh, back, forward, clearcache and notifications command links. */
    @Test
    public void pageCommands() throws Exception {
        click("min15://refresh");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Two history entries are pushed so back and forward have pages on either side.
        shadowOf(web).pushEntryToHistory("https://www.news.example/m/24sek");
        shadowOf(web).pushEntryToHistory("https://www.news.example/a/1");
        click("min15://back");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        click("min15://forward");
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        // Files 31 and 29 days old bracket the age limit of clearcache: the 31-day file inside a
        // subfolder must be deleted and the 29-day one kept, so the cutoff lies between them and
        // subfolders are walked.
        File stale = new File(activity.getCacheDir(), "stale/page.bin");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        stale.setLastModified(System.currentTimeMillis() - 31 * DateUtils.DAY_IN_MILLIS);
        File fresh = new File(activity.getCacheDir(), "fresh.bin");
        assertTrue(fresh.createNewFile());
        fresh.setLastModified(System.currentTimeMillis() - 29 * DateUtils.DAY_IN_MILLIS);
        // A cookie is set so the test can see the command clears cookies as well as the WebView
        // disk cache.
        CookieManager.getInstance().setCookie("https://www.news.example", "session=1");
        click("min15://clearcache");
        assertTrue(shadowOf(web).didClearCacheIncludeDiskFiles());
        assertNull(CookieManager.getInstance().getCookie("https://www.news.example"));
        assertFalse(stale.exists());
        assertTrue(fresh.exists());

        // notifications opens this app's notification settings and names the package in
        // EXTRA_APP_PACKAGE.
        click("min15://notifications");
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** Job 11: the debug screen marks the current site; choosing another saves it, closes and restarts. */
    @Test
    public void debugScreenChoosesHomeUrl() {
        // Saving this URL first is what makes row 0 checked, so the list's selection follows the
        // stored main_url.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("main_url", "https://www.news.example").commit();
        click("min15://debug");
        // The right password replaces the prompt with the debug dialog, which is then the latest
        // dialog.
        enterPassword("<debug-password>");
        Dialog debug = ShadowDialog.getLatestDialog();
        ListView list = debug.findViewById(R.id.settings_select_dialog_list);
        assertEquals("https://www.news.example", ((EditText) debug.findViewById(R.id.setting_home_url)).getText().toString());
        // getView with a null convertView builds fresh rows, whose checked state comes from the
        // adapter's selected index.
        assertTrue(((CheckedTextView) list.getAdapter().getView(0, null, list)).isChecked());
        assertFalse(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());

        // Clicking row 1 saves the debug_home_urls entry at index 1, closes the dialog and
        // restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        String chosen = activity.getResources().getStringArray(R.array.debug_home_urls)[1];
        assertEquals(chosen, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getString("main_url", null));
        assertFalse(debug.isShowing());
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Job 12: the headers command mails one "key - value" line a header, behind the password. */
    @Test
    public void headersAreSentByMailBehindPassword() {
        click("min15://headers");
        // A wrong password shows the Incorrect toast and starts nothing.
        enterPassword("wrong");
        assertEquals("Incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        click("min15://headers");
        // With the right password, the headers go out as a mailto: SENDTO intent inside a chooser,
        // one key - value line per header, each ending in a newline.
        enterPassword("<debug-password>");
        Intent mail = chooserTarget();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("app-name - News Window\n"));
        assertTrue(text, text.contains("app-platform - android\n"));
    }

    /** Job 13: sharing with an image downloads it, saves it to Pictures and shares it through the FileProvider. */
    @Test
    public void shareToAppWithImage() throws Exception {
        // LocalServer serves a PNG over local HTTP; try-with-resources stops it once the share has
        // started.
        try (LocalServer server = new LocalServer("image/png", LocalServer.png())) {
            click("min15://share?type=twitter&url=" + URLEncoder.encode("https://www.news.example/a/1", "utf-8")
                    + "&text=Read&title=Story&image=" + URLEncoder.encode(server.url() + "/pic.png", "utf-8"));
            // The share starts only after the image is fetched, so the looper is polled for up to
            // five seconds until an activity start appears.
            assertTrue(AppStart.waitFor(() -> shadow.peekNextStartedActivity() != null));
        }
        Intent share = shadow.getNextStartedActivity();
        assertEquals("com.twitter.android", share.getPackage());
        assertEquals("image/*", share.getType());
        assertEquals("Read\nhttps://www.news.example/a/1", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI whose authority is the file_provider string, and a
        // non-empty 15min.jpg must exist in the app's Pictures folder.
        assertEquals(activity.getString(R.string.file_provider), stream.getAuthority());
        assertTrue(new File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "15min.jpg").length() > 0);
        // The progress dialog shown for the download is closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Share types route to their apps; an unknown type shares nothing. */
    @Test
    public void shareTypesRouteToTheirApps() {
        // The fb type targets its app package and sends only the URL as text.
        click("min15://share?type=fb&url=https%3A%2F%2Fwww.news.example%2Fa&text=t&title=T");
        Intent fb = shadow.getNextStartedActivity();
        assertEquals("com.facebook.katana", fb.getPackage());
        assertEquals("https://www.news.example/a", fb.getStringExtra(Intent.EXTRA_TEXT));
        // The email type puts the title into EXTRA_SUBJECT.
        click("min15://share?type=email&url=https%3A%2F%2Fwww.news.example%2Fa&text=t&title=T");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("T", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The sms type is not routed, so nothing is started.
        click("min15://share?type=sms&url=https%3A%2F%2Fwww.news.example%2Fa&text=t&title=T");
        assertNull(shadow.getNextStartedActivity());
        // A link without its type, text and title shares nothing and closes its progress dialog.
        click("min15://share?url=https%3A%2F%2Fwww.news.example%2Fa");
        assertNull(shadow.getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 14: native share opens the system chooser with the link and title. */
    @Test
    public void nativeShareOpensChooser() {
        // Native share wraps a text/plain ACTION_SEND in a chooser, with the URL as text and the
        // title as subject.
        click("min15://nativeshare?url=https%3A%2F%2Fwww.news.example%2Fa%2F1&title=Story");
        Intent send = chooserTarget();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://www.news.example/a/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Story", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a title the link is still shared.
        click("min15://nativeshare?url=https%3A%2F%2Fwww.news.example%2Fa%2F2");
        assertEquals("https://www.news.example/a/2", chooserTarget().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 15: a Facebook sign-in result loads the redirect with the token; logout forgets it. */
    @Test
    public void signInLoadsRedirectWithTokenAndLogoutForgetsIt() {
        // The google type starts the sign-in hub activity for a result; the test only checks that
        // this activity was started.
        click("min15://login?type=google&redirect=https%3A%2F%2Fwww.news.example%2Fin");
        assertTrue(shadow.getNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("SignInHubActivity"));

        click("min15://login?type=fb&redirect=https%3A%2F%2Fwww.news.example%2Fin");
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        // The login request is read back from the started intent so the token result below matches
        // what the Facebook SDK asked for, including its permissions.
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable("request");
        AccessToken token = new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "user-1", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        // Delivering RESULT_OK with the token result completes the login; after idling, the
        // redirect loads with token_type and token query parameters and an app-token-fb header.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.news.example/in?token_type=fb&token=fb-token-1", shadowOf(web).getLastLoadedUrl());
        assertEquals("fb-token-1", shadowOf(web).getLastAdditionalHttpHeaders().get("app-token-fb"));

        // fb logout loads its redirect, drops the header and clears the SDK's current access
        // token.
        click("min15://logout?type=fb&redirect=https%3A%2F%2Fwww.news.example%2Fout");
        assertEquals("https://www.news.example/out", shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("app-token-fb"));
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** Each logout forgets its own provider's token only. */
    @Test
    public void logoutForgetsOnlyItsProvider() {
        Utilities.GOOGLE_AUTH_CODE = "g-code";
        Utilities.MICROSOFT_TOKEN = "ms-token";
        // A logout link without a type leaves the Google code untouched.
        click("min15://logout");
        assertEquals("g-code", Utilities.GOOGLE_AUTH_CODE);
        // The google type clears only its own code; with no redirect, the home URL is loaded.
        click("min15://logout?type=google");
        assertEquals("", Utilities.GOOGLE_AUTH_CODE);
        assertEquals("ms-token", Utilities.MICROSOFT_TOKEN);
        assertEquals("https://www.news.example/m/24sek", shadowOf(web).getLastLoadedUrl());
        // The microsoft type clears its token and header and loads the given redirect.
        click("min15://logout?type=microsoft&redirect=https%3A%2F%2Fwww.news.example%2Fbye");
        assertEquals("", Utilities.MICROSOFT_TOKEN);
        assertEquals("https://www.news.example/bye", shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("app-token-microsoft"));
    }
}
