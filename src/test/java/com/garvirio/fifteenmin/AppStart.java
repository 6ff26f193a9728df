package com.garvirio.fifteenmin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/**
 * The README's start command (not part of the test run): launches MainActivity in Robolectric as
 * the launcher does and prints what the app did. System properties: url (opened as an ACTION_VIEW
 * deep link), main_url (the site setting), js (page calls to appWebView, comma-separated).
 * The tests launch the app through {@link #launch} too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Does Android's part of a start (the init providers of the merged manifest), then launches. */
    public static MainActivity launch(Intent intent) {
        host();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static void host() {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.garvirio.fifteenmin.FacebookInitProvider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.garvirio.fifteenmin.firebaseinitprovider");
        // POST_NOTIFICATIONS is not granted on a first start, so Android reports notifications off.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Calls a page method of the appWebView bridge as the page's JavaScript would. */
    public static Object callPage(MainActivity activity, String method, Object... args) throws Exception {
        Object bridge = shadowOf(activity.getWebView()).getJavascriptInterface("appWebView");
        for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) return m.invoke(bridge, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** The first view of the given type below root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String mainUrl = System.getProperty("main_url");
        if (mainUrl != null && !mainUrl.isEmpty()) {
            app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("main_url", mainUrl).commit();
        }
        String url = System.getProperty("url");
        Intent intent = url == null || url.isEmpty() ? launcherIntent() : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = launch(intent);
        waitFor(() -> false);
        report(activity);
        String js = System.getProperty("js");
        if (js != null && !js.isEmpty()) {
            for (String call : js.split(",")) {
                System.out.println("page calls appWebView." + call + "() -> " + callPage(activity, call.trim()));
                waitFor(() -> false);
                printDialog();
            }
        }
    }

    private static void report(MainActivity activity) {
        ShadowWebView web = shadowOf(activity.getWebView());
        System.out.println("WebView loaded: " + web.getLastLoadedUrl());
        System.out.println("  headers: " + web.getLastAdditionalHttpHeaders());
        System.out.println("  user agent: " + activity.getWebView().getSettings().getUserAgentString());
        for (NotificationChannel c : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + c.getId() + " (" + c.getName() + ", importance " + c.getImportance() + ")");
        }
        printDialog();
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("no dialog on screen");
            return;
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), texts);
        System.out.println("dialog on screen:" + texts);
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
