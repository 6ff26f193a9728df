/*
 * Reads and writes small app values in a private SharedPreferences file named after the package:
 * the push token, the texts, date and show count of a notification dialog, and whether the image
 * and camera permission rationales were already shown. Each call opens that same file and writes
 * with apply(), so a read right after a save in the same process sees the new value while the disk
 * write finishes in the background. ChromeClient reads the two rationale flags to choose between a
 * direct system permission request and its own dialog.
 */
package com.garvirio.fifteenmin.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvirio.fifteenmin.R;

import java.util.Objects;

public class LocalStorage {
    private final static String NOTIFICATION_DIALOG_DATE = "LOCAL_NOTIFICATION_DIALOG_DATE";
    private final static String NOTIFICATION_DIALOG_SHOW_COUNT = "notification_dialog_show_count";
    private static final String MEDIA_IMAGES_PERMISSION_SHOWED = "media_images_permission_rationale_showed";
    private static final String CAMERA_PERMISSION_SHOWED = "camera_permission_rationale_showed";

    //region Tokens

    public static void saveFcmToken(Context ctx, String fcmToken) {
        // Writes only when the token differs from the stored one, so saving the same token twice
        // leaves both the preference and the WebViewManager flag untouched.
        if (!Objects.equals(getFcmToken(ctx), fcmToken)) {
            SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(FCM_TOKEN, fcmToken);
            editor.apply();

            WebViewManager.setNewTokenAvailable(true); //Notify webview, that we have new fcm token
        }
    }

    public static String getFcmToken(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Returns an empty string rather than null when no token has been saved.
        return prefs.getString(FCM_TOKEN, "");
    }

    /**
     * Declared after its uses; as a compile-time constant it already holds its value when any
     * method runs.
     */
    private final static String FCM_TOKEN = "registration_id";

    //endregion

    //region Notification dialog

    public static void saveNotificationDialogDate(Context ctx, String notificationDialogDate) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_DIALOG_DATE, notificationDialogDate);
        editor.apply();
    }

    public static String getNotificationDialogDate(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Unlike the text getters below, this one has no string resource fallback.
        return prefs.getString(NOTIFICATION_DIALOG_DATE, "");
    }

    private final static String NOTIFICATION_DIALOG_BODY = "notification_dialog_body";

    public static void saveNotificationDialogBody(Context ctx, String notificationDialogBody) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_DIALOG_BODY, notificationDialogBody);
        editor.apply();
    }

    public static String getNotificationDialogBody(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Falls back to a bundled string resource until a value is saved, so the dialog always has
        // text. The settings-body, positive, negative and settings getters below follow the same
        // pattern, each with its own resource.
        return prefs.getString(NOTIFICATION_DIALOG_BODY, ctx.getString(R.string.push_dialog_body));
    }

    private final static String NOTIFICATION_DIALOG_BODY_SETTINGS = "notification_dialog_body_settings";

    public static void saveNotificationDialogBodySettings(Context ctx, String notificationDialogBodySettings) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_DIALOG_BODY_SETTINGS, notificationDialogBodySettings);
        editor.apply();
    }

    public static String getNotificationDialogBodySettings(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(NOTIFICATION_DIALOG_BODY_SETTINGS, ctx.getString(R.string.push_dialog_body_settings));
    }

    private final static String NOTIFICATION_DIALOG_POSITIVE = "notification_dialog_positive";

    public static void saveNotificationDialogPositive(Context ctx, String notificationDialogPositive) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_DIALOG_POSITIVE, notificationDialogPositive);
        editor.apply();
    }

    public static String getNotificationDialogPositive(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(NOTIFICATION_DIALOG_POSITIVE, ctx.getString(R.string.got_it));
    }

    private final static String NOTIFICATION_DIALOG_NEGATIVE = "notification_dialog_negative";

    public static void saveNotificationDialogNegative(Context ctx, String notificationDialogNegative) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_DIALOG_NEGATIVE, notificationDialogNegative);
        editor.apply();
    }

    public static String getNotificationDialogNegative(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(NOTIFICATION_DIALOG_NEGATIVE, ctx.getString(R.string.later));
    }

    private final static String NOTIFICATION_DIALOG_SETTINGS = "notification_dialog_settings";

    public static void saveNotificationDialogSettings(Context ctx, String notificationDialogSettings) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_DIALOG_SETTINGS, notificationDialogSettings);
        editor.apply();
    }

    public static String getNotificationDialogSettings(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(NOTIFICATION_DIALOG_SETTINGS, ctx.getString(R.string.preferences));
    }

    public static void saveNotificationDialogShowCount(Context ctx, int notificationDialogShowCount) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NOTIFICATION_DIALOG_SHOW_COUNT, notificationDialogShowCount);
        editor.apply();
    }

    public static int getNotificationDialogShowCount(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Returns 0 before any count has been saved.
        return prefs.getInt(NOTIFICATION_DIALOG_SHOW_COUNT, 0);
    }

    //endregion

    //region Permission dialogs

    public static void setStoragePermissionRationaleShowed(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only ever set to true; nothing in this class clears it, so once set the storage dialog
        // is shown on every later missing-permission path.
        editor.putBoolean(MEDIA_IMAGES_PERMISSION_SHOWED, true);
        editor.apply();
    }

    public static boolean isStoragePermissionRationaleShowed(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(MEDIA_IMAGES_PERMISSION_SHOWED, false);
    }

    /**
     * Takes the value as a parameter, unlike the storage flag, so it can also be set back to
     * false.
     */
    public static void saveCameraPermissionRationaleShowed(Context ctx, boolean showed) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CAMERA_PERMISSION_SHOWED, showed);
        editor.apply();
    }

    public static boolean isCameraPermissionRationaleShowed(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to false, so on a fresh install ChromeClient's first camera check on Android 13
        // and later goes straight to the system request.
        return prefs.getBoolean(CAMERA_PERMISSION_SHOWED, false);
    }

    //endregion
}
