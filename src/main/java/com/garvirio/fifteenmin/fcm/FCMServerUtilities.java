/*
 * Fetches the Firebase messaging token and runs the server check for the notification-permission
 * prompt. register asks for the token only when Google Play services report success, and stores it
 * through LocalStorage. checkShowNotificationsDialog works on a one-off background executor. It
 * reads the stored dialog date and show count, sends them to the server with app and device
 * details, and caches the dialog texts from the JSON reply. When the server or the caller asks, it
 * also records the showing and posts the dialog to the main thread. Calls made while the static
 * inProgress flag is set return at once.
 */
package com.garvirio.fifteenmin.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.garvirio.fifteenmin.MainActivity;
import com.garvirio.fifteenmin.R;
import com.garvirio.fifteenmin.tools.Config;
import com.garvirio.fifteenmin.tools.LocalStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class FCMServerUtilities {

    /**
     * Set when a dialog check starts and cleared in both network callbacks; every caller shares
     * this one static field.
     */
    public static boolean inProgress;

    public static void register(final Activity activity) {
        if (checkPlayServices(activity)) {

            // The token arrives asynchronously; a failed task is only logged, so nothing is
            // written and any previously stored token stays.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.d("FCM Debug", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log and store
                        Log.d("FCM Debug", "Fetching FCM registration token: " + token);
                        LocalStorage.saveFcmToken(activity, token);

                    });
        }
    }

    /**
     * Checks whether Google Play Services are available on the device.
     */
    private static boolean checkPlayServices(Activity context) {
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return (resultCode == ConnectionResult.SUCCESS);
    }

    /**
     * Gets the current app version (versionName)
     *
     * @return current app version
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown as unchecked, so callers need no try block.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Check if the notification permission request dialog should be shown
     *
     * @param forceShow Shows the dialog regardless of the server's answer.
     */
    public static void checkShowNotificationsDialog(Context context, boolean forceShow) {
        // A call made while a request is still pending is dropped, even when forceShow is true.
        if (inProgress) {
            return;
        }
        inProgress = true;

        // Each call gets a new single-thread executor; shutdown below lets the submitted task
        // finish and then frees the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper so the dialog is later shown on the UI thread, not on an OkHttp
        // callback thread.
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {

            String date = LocalStorage.getNotificationDialogDate(context);
            int count = LocalStorage.getNotificationDialogShowCount(context);
            // With no stored date, the current time becomes the first date and is saved before the
            // request is sent.
            if(Objects.equals(date, "")) {
                // The pattern gives year-month-day, then 24-hour time, as one 19-character string
                // sent in the date parameter.
                date =  String.valueOf(DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
                LocalStorage.saveNotificationDialogDate(context, date);
            }

            Log.d("FCM Debug", "Check date: " + date);

            //notify server
            String mainUrl = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getString(Config.PREF_MAIN_URL, "https://www.newsportal.example");
            // If the stored base URL does not parse, requireNonNull throws here inside the
            // executor task and no request is sent.
            HttpUrl.Builder httpBuilder = Objects.requireNonNull(HttpUrl.parse(mainUrl + "/m/ajax/notifications-dialog-check")).newBuilder();
            httpBuilder.addQueryParameter("appname", context.getString(R.string.app_name));
            httpBuilder.addQueryParameter("appversion", getAppVersionName(context));
            httpBuilder.addQueryParameter("deviceuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            httpBuilder.addQueryParameter("date", date);
            httpBuilder.addQueryParameter("count", String.valueOf(count));

            String url = httpBuilder.build().toString();
            Request request = new Request.Builder().url(url).build();
            OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
            Call call = okHttpClient.newCall(request);
            // enqueue returns at once; the callbacks run later on an OkHttp thread, after this
            // executor task has ended.
            FirebasePerfOkHttpClient.enqueue(call, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only clears the flag, so the next call can try again; the
                    // stored date and count are unchanged.
                    inProgress = false;
                }

                @Override
                public void onResponse(Call call, Response response) {

                    if (response.isSuccessful()) {
                        Log.d("FCM Debug", "SUCCESS RESPONSE");

                        try {

                            JSONObject reader = new JSONObject(response.body().string());
                            // Each key missing from the reply falls back to a string resource, and
                            // show defaults to false.
                            boolean show = reader.optBoolean("show", false);
                            String body = reader.optString("body", context.getString(R.string.push_dialog_body));
                            String bodySettings = reader.optString("body_settings", context.getString(R.string.push_dialog_body_settings));
                            String positive = reader.optString("positive", context.getString(R.string.got_it));
                            String negative = reader.optString("negative", context.getString(R.string.later));
                            String settings = reader.optString("settings", context.getString(R.string.preferences));

                            // The texts are saved even when show and forceShow are both false.
                            LocalStorage.saveNotificationDialogBody(context, body);
                            LocalStorage.saveNotificationDialogBodySettings(context, bodySettings);
                            LocalStorage.saveNotificationDialogPositive(context, positive);
                            LocalStorage.saveNotificationDialogNegative(context, negative);
                            LocalStorage.saveNotificationDialogSettings(context, settings);

                            //show dialog
                            if (show || forceShow) {
                                // Showing resets the stored date to now and raises the count read
                                // before the request, e.g. a sent count of 2 is saved as 3, so the
                                // next check reports the new values.
                                String showDate = String.valueOf(DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
                                LocalStorage.saveNotificationDialogDate(context, showDate);
                                LocalStorage.saveNotificationDialogShowCount(context, (count + 1));

                                handler.post(() -> {
                                    Log.d("FCM Debug", "SHOW");
                                    // The cast requires the context passed in to be a
                                    // MainActivity; any other Context throws ClassCastException on
                                    // the main thread.
                                    MainActivity mainActivity = (MainActivity) context;
                                    // A finishing activity is skipped, but the new date and count
                                    // have already been saved.
                                    if (!mainActivity.isFinishing()) {
                                        mainActivity.getWebViewManager().showNotificationsPermissionDialog();
                                    }
                                });
                            }

                        } catch (JSONException | IOException e) {
                        }
                    }
                    // Reached on success, on non-2xx replies and after parse errors, which the
                    // empty catch swallows.
                    response.close();
                    // Cleared only after the dialog has been posted, so a new check cannot start
                    // part way through this one.
                    inProgress = false;
                }
            });
        });
        executor.shutdown();
    }

}
