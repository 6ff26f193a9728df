package com.garvirio.fifteenmin.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import bolts.AppLinks;

import com.facebook.login.LoginManager;
import com.garvirio.fifteenmin.MainActivity;
import com.garvirio.fifteenmin.R;
import com.garvirio.fifteenmin.fcm.FCMServerUtilities;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Utilities {

    /**
     * Empty means no credential: getHeader adds a header only for a non-empty value, and each
     * logout helper resets its own field to empty.
     */
    public static String GOOGLE_AUTH_CODE = "";
    public static String FB_TOKEN = "";
    public static String MICROSOFT_TOKEN = "";

    /**
     * Shared by the share and nativeshare flows; whichever started last owns the field, and each
     * listener dismisses whatever instance it holds when done, skipping the dismiss while the
     * activity is finishing.
     */
    private static ProgressDialog progressDialog;

    public static boolean isHomeUrl(String url, String home_url) {
        for(String homeUrl : Config.HOME_URLS) {
            if (homeUrl.equalsIgnoreCase(url)) return true;
        }

        return home_url.equalsIgnoreCase(url);
    }

    public static String getHomepage(final Context context) {
        // Reads from the package-named preferences file, the same one getHeader uses, not the
        // default preferences used for the ad and vendor ids.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        String homepage = pref.getString(Config.PREF_MAIN_URL, Config.URL_DEFAULT_MAIN);
        // Plain concatenation of the stored base (or Config.URL_DEFAULT_MAIN) and
        // Config.URL_HOMEPAGE, so the stored base must end the way the suffix expects.
        return homepage + Config.URL_HOMEPAGE;
    }

    /**
     * Check whether the internet is on
     *
     * @param ctx: context used to look up the connectivity service
     * @return internet connection status
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network, as with no connection at all, yields false instead of throwing.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Analyze URLs and run corresponding commands
     */
    public static boolean parseCommand(final WebView view, final String url, final MainActivity mainActivity) {
        Log.e("parseCommand", "Url: " + url);

        // Without an activity nothing can run, yet true is returned so the caller treats the URL
        // as handled; a null URL instead returns false.
        if (mainActivity == null) return true;

        if (url == null) return false;

        // Exact-match commands return true after acting; prefixed commands fall to default, where
        // their query parameters are parsed, and all of those reach the final return false even
        // after they acted.
        switch (url) {
            case "min15://refresh":
                mainActivity.getWebViewManager().reload();

                return true;
            case "min15://back":
                view.goBack();

                return true;
            case "min15://forward":
                view.goForward();

                return true;
            case "min15://clearcache":
                // Clears the WebView cache, then every cookie, flushing so the removal reaches
                // storage, and finally prunes files older than 30 days from the app cache
                // directory.
                view.clearCache(true);
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                clearCache(mainActivity, 30);

                return true;
            case "min15://notifications": {
                // Opens the system notification settings for this app; both the
                // app_package/app_uid extras and Settings.EXTRA_APP_PACKAGE are filled with the
                // same package.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);

                intent.putExtra("app_package", mainActivity.getPackageName());
                intent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);

                intent.putExtra(Settings.EXTRA_APP_PACKAGE, mainActivity.getPackageName());

                mainActivity.startActivity(intent);

                return true;
            }
            case "min15://headers":
            case "min15://debug": {
                // Both commands share one password dialog; the captured url decides, after a
                // correct entry, whether to open the debug view or mail the headers.
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(R.string.password);

                final EditText input = new EditText(mainActivity);
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                builder.setView(input);

                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    String password = input.getText().toString();
                    // The typed text must equal a fixed string exactly; any other value only shows
                    // a short toast, and the dialog closes either way.
                    if (password.equals("<debug-password>")) {
                        if (url.equals("min15://debug")) {
                            mainActivity.loadDebug();
                        } else {
                            // Dumps the same map getHeader builds, one "key - value" line per
                            // entry in HashMap iteration order, into an email body offered through
                            // a chooser of mailto-capable apps.
                            Map<String, String> header = getHeader(mainActivity);

                            StringBuilder headerLines = new StringBuilder();
                            for (String key : header.keySet()) {
                                headerLines.append(String.format("%s - %s\n", key, header.get(key)));
                            }
                            String headerString = headerLines.toString();

                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_SUBJECT, "App Request Headers");
                            intent.putExtra(Intent.EXTRA_TEXT, headerString);
                            mainActivity.startActivity(Intent.createChooser(intent, "Send Request headers via email"));
                        }
                    } else {
                        Toast.makeText(mainActivity, "Incorrect", Toast.LENGTH_SHORT).show();
                    }
                });

                builder.setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel());

                // Focus plus SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard with the dialog;
                // getWindow is non-null after create, and requireNonNull would throw otherwise.
                input.requestFocus();
                AlertDialog passwordDialog = builder.create();
                Objects.requireNonNull(passwordDialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                passwordDialog.show();

                return true;
            }
            default:
                if (url.startsWith("min15://share")) {
                    try {
                        // Shown before parsing so the user sees progress during an image download;
                        // on the text-only path it is dismissed right after the share intent
                        // starts.
                        progressDialog = ProgressDialog.show(mainActivity, mainActivity.getString(R.string.share),
                                mainActivity.getString(R.string.please_wait), true, false);

                        Uri uri = Uri.parse(url);

                        // Missing parameters become empty strings through Objects.toString, so the
                        // share helpers get non-null text; image is handled apart because null
                        // selects the path without a download.
                        String shareType = URLDecoder.decode(Objects.toString(uri.getQueryParameter("type"), ""), "utf-8");
                        String shareUrl = URLDecoder.decode(Objects.toString(uri.getQueryParameter("url"), ""), "utf-8");

                        String imageUrl = uri.getQueryParameter("image");
                        if(imageUrl != null) imageUrl = URLDecoder.decode(imageUrl, "utf-8");

                        String shareText = URLDecoder.decode(Objects.toString(uri.getQueryParameter("text"), ""), "utf-8");
                        final String shareTitle = URLDecoder.decode(Objects.toString(uri.getQueryParameter("title"), ""), "utf-8");

                        if(imageUrl == null) {
                            shareIfPossible(mainActivity, shareTitle, shareText, shareUrl, shareType, null);
                            if(progressDialog != null && !mainActivity.isFinishing()) progressDialog.dismiss();
                        } else {
                            // The download is asynchronous: sharing happens inside the listener,
                            // after parseCommand has already returned.
                            ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap img) {
                                    if (img != null) {
                                        // One fixed file name is reused, so each share replaces
                                        // the previous image; the old file is deleted first so
                                        // only the new bitmap is stored.
                                        File file = new File(mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "15min.jpg");
                                        Log.e("Utils", "File Path: " + file.getAbsolutePath());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        try {
                                            FileOutputStream out = new FileOutputStream(file);
                                            // JPEG at quality 90; a write failure is only logged,
                                            // and the URI below still points at whatever the file
                                            // holds.
                                            img.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                            out.flush();
                                            out.close();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // FileProvider turns the app-private path into a content
                                        // URI; the authority comes from the file_provider string
                                        // and must match a provider declared for the app, or
                                        // getUriForFile throws.
                                        Uri bmpUri = FileProvider.getUriForFile(mainActivity, mainActivity.getString(R.string.file_provider), file);
                                        Log.e("Utils", "File uri: " + bmpUri.toString());

                                        shareIfPossible(mainActivity, shareTitle, shareText, shareUrl, shareType, bmpUri);
                                    }
                                    // A null bitmap skips sharing entirely but still closes the
                                    // progress dialog.
                                    if(progressDialog != null && !mainActivity.isFinishing()) progressDialog.dismiss();
                                }

                                // When the download fails the share still goes out, only without
                                // an image.
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    shareIfPossible(mainActivity, shareTitle, shareText, shareUrl, shareType, null);
                                    if(progressDialog != null && !mainActivity.isFinishing()) progressDialog.dismiss();
                                }
                            });
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("min15://login")) {
                    Uri uri = Uri.parse(url);

                    try {
                        String type = URLDecoder.decode(Objects.toString(uri.getQueryParameter("type"), ""), "utf-8");
                        String nextUrl = null;
                        if (uri.getQueryParameter("redirect") != null) {
                            nextUrl = URLDecoder.decode(uri.getQueryParameter("redirect"), "utf-8");
                        }

                        // Provider names compare case-insensitively; a missing or unknown type
                        // does nothing. redirect stays null when absent and is passed on as the
                        // page to open afterwards.
                        if (type.equalsIgnoreCase("fb")) {
                            loginFacebook(mainActivity, nextUrl);
                        } else if (type.equalsIgnoreCase("google")) {
                            loginGoogle(mainActivity, nextUrl);
                        } else if (type.equalsIgnoreCase("microsoft")) {
                            loginMicrosoft(mainActivity, nextUrl);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("min15://logout")) {
                    Uri uri = Uri.parse(url);

                    try {
                        String type = URLDecoder.decode(Objects.toString(uri.getQueryParameter("type"), ""), "utf-8");
                        String nextUrl = null;
                        if (uri.getQueryParameter("redirect") != null) {
                            nextUrl = URLDecoder.decode(uri.getQueryParameter("redirect"), "utf-8");
                        }

                        // Same parsing as login; each logout branch clears that provider's token
                        // before loading nextUrl.
                        if (type.equalsIgnoreCase("fb")) {
                            logoutFacebook(mainActivity, nextUrl);
                        } else if (type.equalsIgnoreCase("google")) {
                            logoutGoogle(mainActivity, nextUrl);
                        } else if (type.equalsIgnoreCase("microsoft")) {
                            logoutMicrosoft(mainActivity, nextUrl);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("min15://nativeshare")) {
                    prepareNativeShare(mainActivity, url);
                }
        }

        return false;
    }

    /**
     * Login helpers only delegate to MainActivity with the redirect URL; the logout helpers below
     * sign out, clear the provider's static token so later headers omit it, and load nextUrl,
     * which is null when no redirect was given.
     */
    private static void loginGoogle(MainActivity activity, String nextUrl) {
        activity.signInWithGoogle(nextUrl);
    }

    private static void logoutGoogle(MainActivity activity, String nextUrl) {
        // signOut runs asynchronously; the token is cleared and the page loaded without waiting
        // for it to finish.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GOOGLE_AUTH_CODE = "";
        activity.getWebViewManager().loadUrl(nextUrl);
    }

    private static void loginFacebook(MainActivity activity, String nextUrl) {
        activity.signInWithFacebook(nextUrl);
    }

    private static void logoutFacebook(MainActivity activity, String nextUrl) {
        // The SDK logout is paired with clearing FB_TOKEN, which getHeader would otherwise keep
        // sending.
        LoginManager.getInstance().logOut();
        FB_TOKEN = "";
        activity.getWebViewManager().loadUrl(nextUrl);
    }

    private static void loginMicrosoft(MainActivity activity, String nextUrl) {
        activity.signInWithMicrosoft(nextUrl);
    }

    private static void logoutMicrosoft(MainActivity activity, String nextUrl) {
        // Same order as the other logouts: provider sign-out through the activity, token cleared,
        // then the redirect loaded.
        activity.signOutOfMicrosoft();
        MICROSOFT_TOKEN = "";
        activity.getWebViewManager().loadUrl(nextUrl);
    }

    private static void prepareNativeShare(final Activity context, String url) {
        try {
            Uri uri = Uri.parse(url);

            final String shareUrl = URLDecoder.decode(Objects.toString(uri.getQueryParameter("url"), ""), "utf-8");
            final String shareTitle = URLDecoder.decode(Objects.toString(uri.getQueryParameter("title"), ""), "utf-8");

            if(uri.getQueryParameter("image") == null) {
                shareNative(context, shareTitle, shareUrl, null);
            } else {
                String imageUrl = URLDecoder.decode(uri.getQueryParameter("image"), "utf-8");

                progressDialog = ProgressDialog.show(context, context.getString(R.string.share),
                        context.getString(R.string.please_wait), true, false);

                ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap img) {
                        // A null bitmap shares nothing, yet the dialog below is still dismissed.
                        if (img != null) {
                            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "15min.jpg");
                            if (file.exists()) {
                                file.delete();
                            }
                            try {
                                FileOutputStream out = new FileOutputStream(file);
                                img.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                                out.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The content URI lets the receiving app read the file through the
                            // grant set in shareNative.
                            Uri bmpUri = FileProvider.getUriForFile(
                                    context, context.getString(R.string.file_provider), file);

                            shareNative(context, shareTitle, shareUrl, bmpUri);
                        }

                        if(progressDialog != null && !context.isFinishing()) progressDialog.dismiss();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        shareNative(context, shareTitle, shareUrl, null);
                        if(progressDialog != null && !context.isFinishing()) progressDialog.dismiss();
                    }
                });
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private static void shareNative(Activity context, String shareTitle, String shareUrl, Uri bmpUri) {
        Intent shareIntent = new Intent();
        shareIntent.setType("text/plain");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
        if (bmpUri != null) {
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        }
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));
    }

    private static void shareIfPossible(MainActivity context, String shareTitle, String shareText, String shareUrl, String type, Uri bmpUri) {
        // Any type other than twitter, fb or email, including the empty default from a missing
        // parameter, shares nothing.
        switch (type) {
            case "twitter":
                shareTwitter(context, shareText, shareUrl, bmpUri);
                break;
            case "fb":
                shareFacebook(context, shareUrl);
                break;
            case "email":
                shareEmail(context, shareText, shareTitle, shareUrl, bmpUri);
                break;
        }
    }

    /**
     * Targets the named app package; if it isn't installed startActivity throws
     * ActivityNotFoundException and the web sharer page opens instead with the URL as its u
     * parameter. Only the URL is sent, never text or image.
     */
    private static void shareFacebook(Activity context, String shareUrl) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setPackage("com.facebook.katana");
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        try {
            context.startActivity(sendIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("https://www.facebook.com/sharer/sharer.php?u=%s", shareUrl)));
            context.startActivity(intent);
        }
    }

    private static void shareTwitter(Activity context, String shareText, String shareUrl, Uri bmpUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.twitter.android");
        shareIntent.setType("text/plain");
        if (bmpUri != null) {
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + shareUrl);

        try {
            context.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("https://twitter.com/share?url=%s", shareUrl)));
            context.startActivity(intent);
        }
    }

    /**
     * Tries the named mail app first, then any app answering mailto through ACTION_SENDTO, which
     * carries subject and text but no attachment; if neither exists a long toast is shown.
     */
    private static void shareEmail(Activity context, String shareText, String shareTitle, String shareUrl, Uri bmpUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setPackage("com.google.android.gm");
        shareIntent.setType("text/plain");
        if (bmpUri != null) {
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + shareUrl);

        try {
            context.startActivity(shareIntent);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
            intent.setDataAndType(Uri.parse("mailto:"), "text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            intent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + shareUrl);

            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex1) {
                Toast.makeText(context, "El. pašto programa nerasta", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Delete files older than the given number of days, recursively
     *
     * @param file: Directory to clear
     * @param pruneAge: age in days
     * @return number of deleted files
     */
    private static int clearCacheFolder(final File file, int pruneAge) {
        int deletedFiles = 0;

        if (file != null && file.isDirectory()) {
            try {
                // listFiles returns null on an I/O error or unreadable directory; requireNonNull
                // turns that into an exception the catch logs, and the count gathered so far is
                // still returned.
                for (File child : Objects.requireNonNull(file.listFiles())) {

                    // A directory's contents are pruned before the directory itself is tested; a
                    // directory is counted only when its own delete succeeds, which File.delete
                    // allows only once it's empty.
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, pruneAge);
                    }
                    // Cutoff is now minus pruneAge days; the int times long product is computed as
                    // long, so 30 days gives 30 × 86,400,000 = 2,592,000,000 ms with no int
                    // overflow. A pruneAge of 0 puts the cutoff at now, so nearly every entry
                    // qualifies.
                    if (child.lastModified() < new Date().getTime() - pruneAge * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("clearCache", String.format("Failed to clean the cache, error %s", e.getMessage()));
                e.printStackTrace();
            }
        }

        return deletedFiles;
    }

    private static void clearCache(final Context context, int days) {
        Log.e("clearCache", String.format("Starting cache prune, deleting files older than %d days", days));

        // Always prunes context.getCacheDir(); days passes straight through as pruneAge.
        int numDeletedFiles = clearCacheFolder(context.getCacheDir(), days);
        Log.e("clearCache", String.format("Cache pruning completed, %d files deleted", numDeletedFiles));
    }

    /**
     * Get the stored advertising id
     */
    public static String getAdvertisingId(Context context){
        // Default SharedPreferences, not the package-named file; returns an empty string when no
        // id was ever stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_AD_ID,"");
    }

    public static void setAdvertisingId(Context context, String uid){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AD_ID,uid);
        // apply writes to disk in the background, but reads right after already see the new value.
        editor.apply();
    }

    public static String getVendorId(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same default preferences as the ad id; an empty string means no id has been stored yet.
        return prefs.getString(KEY_VENDOR_ID,"");
    }

    public static void setVendorId(Context context, String uid){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_VENDOR_ID,uid);
        editor.apply();
    }

    /**
     * Prepare custom Request Headers
     */
    public static Map<String, String> getHeader(Activity activity) {
        // Each call builds a fresh map from current state, so preference or token changes apply to
        // the next request.
        Map<String, String> customRequestHeader = new HashMap<>();

        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);

        // ANDROID_ID is per app-signing key and device, read fresh on each call.
        @SuppressLint("HardwareIds") String device_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        String version = FCMServerUtilities.getAppVersionName(activity);
        String token = LocalStorage.getFcmToken(activity);

        boolean isNightMode = preferences.getBoolean(Config.PREF_NIGHTMODE, false);
        String[] textSizes = activity.getResources().getStringArray(R.array.text_size_values);
        // Font size is stored as an index into R.array.text_size_values, default 1, so with no
        // saved choice the header carries the array's second entry.
        int pref_text_size = preferences.getInt(Config.PREF_APP_FONT_SIZE, 1);
        String text_size = textSizes[pref_text_size];

        customRequestHeader.put("app-name", activity.getString(R.string.app_name));
        customRequestHeader.put("app-nightmode", isNightMode ? "1" : "0");
        customRequestHeader.put("app-font-size", text_size);

        customRequestHeader.put("app-deviceuid", device_id);
        customRequestHeader.put("app-devicetoken", token);
        // Reflects the system notification toggle for the app at the time of the call.
        customRequestHeader.put("app-pushenabled", NotificationManagerCompat.from(activity).areNotificationsEnabled() ? "1" : "0");

        customRequestHeader.put("app-version", version);
        customRequestHeader.put("app-platform", ANDROID);

        customRequestHeader.put("app-devicemodel", Build.MODEL);
        customRequestHeader.put("app-deviceversion", Build.VERSION.RELEASE);
        customRequestHeader.put("app-devicename", Build.BRAND);

        // Token headers are added only for non-empty values, so after a logout the header is
        // absent rather than empty.
        if(!GOOGLE_AUTH_CODE.equals("")) {
            customRequestHeader.put("app-auth-code-google", GOOGLE_AUTH_CODE);
        }

        if(!FB_TOKEN.equals("")) {
            customRequestHeader.put("app-token-fb", FB_TOKEN);
        }

        if(!MICROSOFT_TOKEN.equals("")) {
            customRequestHeader.put("app-token-microsoft", MICROSOFT_TOKEN);
        }

        // The preference key comes from getDeveloperModeKey, so the key is defined in only one
        // place.
        boolean isDeveloperModeOn = preferences.getBoolean(getDeveloperModeKey(), false);
        if(isDeveloperModeOn){
            customRequestHeader.put("app-debug", "1");
        }

        return customRequestHeader;
    }

    /**
     * Resolves the link that launched the activity in priority order: an App Links target URL,
     * then a click_action string extra, then the intent's data string; null when none exists or
     * there is no intent.
     */
    public static String getClickAction(Activity activity){
        if(activity.getIntent() != null) {
            Uri targetUrl =
                    AppLinks.getTargetUrlFromInboundIntent(activity, activity.getIntent());
            if (targetUrl != null) {
                return targetUrl.toString();
            }

            if(activity.getIntent().hasExtra(KEY_CLICK_ACTION)){
                return activity.getIntent().getStringExtra(KEY_CLICK_ACTION);
            }

            if(activity.getIntent().getDataString() != null){
                return activity.getIntent().getDataString();
            }
        }

        return null;
    }

    /**
     * Fetches the App Set ID asynchronously; only when it differs from the stored vendor id is it
     * saved and the WebView user agent rebuilt, so an unchanged id causes no refresh. Failures
     * have no listener and leave the stored value untouched.
     */
    public static void retrieveVendorId(final MainActivity activity) {
        Task<AppSetIdInfo> task = AppSet.getClient(activity).getAppSetIdInfo();
        task.addOnSuccessListener(appSetIdInfo -> {
            String appSetIdString = appSetIdInfo.getId();
            if(!appSetIdString.equals(Utilities.getVendorId(activity))){
                Utilities.setVendorId(activity, appSetIdString);
                activity.getWebViewManager().setUserAgent(activity);
            }
        });
    }

    /**
     * Single accessor for the developer-mode preference key, read by getHeader.
     */
    public static String getDeveloperModeKey(){
        return DEVELOPER_MODE;
    }

    /**
     * Keys for preferences and intent extras; renaming any of them orphans values already stored
     * under the old string.
     */
    private static final String ANDROID = "android";
    private static final String KEY_CLICK_ACTION = "click_action";
    private static final String KEY_AD_ID = "advertisingid";
    private static final String KEY_VENDOR_ID = "vendorid";
    private static final String DEVELOPER_MODE = "developerMode";
}
