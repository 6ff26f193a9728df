/*
 * Hooks a WebView's chrome events into the hosting activity: load progress feeds the activity's
 * progress bar, HTML video fullscreen lays the custom view over the window decor with system bars
 * hidden, and file inputs open a chooser for gallery images with an optional camera capture.
 * Before opening the chooser, the file path checks image-read and camera permissions; when one is
 * missing, it answers the page with null and shows a rationale dialog or a system request instead.
 * A chosen or captured image reaches the page through the single pending callback in
 * mUploadMessage, which the launcher registered in the constructor answers and clears. Both result
 * launchers are registered in the constructor, so an instance must be built while the activity can
 * still register for results.
 */
package com.garvirio.fifteenmin.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.garvirio.fifteenmin.MainActivity;
import com.garvirio.fifteenmin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class ChromeClient extends WebChromeClient {

    private final MainActivity mainActivity;
    private final WebView webView;

    /**
     * Each dialog is built on first use and then reused; its click listeners and texts are set
     * again each time it is shown.
     */
    private AlertDialog _cameraPermissionDialog;
    private AlertDialog _storagePermissionDialog;
    /**
     * Set while a fullscreen custom view is shown and cleared in onHideCustomView; a non-null
     * mCustomView makes the next onShowCustomView hide instead of show.
     */
    private CustomViewCallback customViewCallback = null;
    private View mCustomView = null;
    /**
     * Vertical scroll offset of the WebView, saved before entering fullscreen and restored after
     * leaving it.
     */
    private int positionY;
    private final ActivityResultLauncher<String> fileChooserPermissionActivityResultLauncher;
    private final ActivityResultLauncher<Intent> imageUploadResultLauncher;
    /**
     * Callback of the file input that is waiting for a result; at most one is kept, and an older
     * one is answered with null before it is replaced.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    /**
     * From Android Q this MediaStore row is the camera target; before Q, mCameraPhotoPath holds a
     * file path instead. Only one of the two is set per launch, and the result handler clears it.
     */
    private Uri outputFileUri = null;
    private String mCameraPhotoPath = null;
    /**
     * Lives only as long as this instance, so the camera rationale interrupts the chooser once;
     * later opens go on without the camera option while the permission is still missing.
     */
    private boolean _cameraPermissionDialogShown = false;

    //region Constructor

    public ChromeClient(MainActivity mainActivity, WebView webView) {
        this.mainActivity = mainActivity;
        this.webView = webView;

        // Runtime permission request launcher used by the rationale dialogs.
        fileChooserPermissionActivityResultLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                Log.d("FCM Debug", "Permission granted");
            } else {
                Log.d("FCM Debug", "Permission not granted");
            }
        });

        // Image upload activity launcher
        imageUploadResultLauncher = mainActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // Stays null when the user cancels or nothing usable comes back, and the page
                    // reads that as no files chosen.
                    Uri[] results = null;
                    if (mUploadMessage != null) {
                        Intent data = result.getData();
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // Branch order matters: a camera writing to EXTRA_OUTPUT may return no
                            // intent, so the saved target is used; a single pick arrives as data,
                            // a multi-selection as ClipData, and a capture without an output
                            // target returns a bitmap in the extras.
                            if (data == null) {
                                // If there is not data, then we may have taken a photo
                                if (mCameraPhotoPath != null) {
                                    results = new Uri[]{Uri.parse("file:" + mCameraPhotoPath)};
                                } else if (outputFileUri != null) {
                                    results = new Uri[]{outputFileUri};
                                }
                            } else if (data.getData() != null) {
                                String dataString = data.getDataString();
                                if (dataString != null) {
                                    results = new Uri[]{Uri.parse(dataString)};
                                }
                            } else if (data.getClipData() != null) {
                                ClipData clipData = data.getClipData();
                                // One URI per selected item; for example, three gallery picks give
                                // a three-element array.
                                results = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    results[i] = item.getUri();
                                }
                            } else if (result.getData().getExtras() != null) {
                                Bitmap photo = (Bitmap) result.getData().getExtras().get("data");
                                if (photo != null) {
                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                    photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                                    // Stores the bitmap as a new gallery image and hands its
                                    // content URI to the page; a null path leaves results null.
                                    String path = MediaStore.Images.Media.insertImage(this.mainActivity.getContentResolver(), photo, null, null);
                                    if (path != null) {
                                        results = new Uri[]{Uri.parse(path)};
                                    }
                                }
                            }
                        }
                        // Answers the page, where null means cancelled, and drops the reference so
                        // the next chooser starts fresh.
                        mUploadMessage.onReceiveValue(results);
                        mUploadMessage = null;
                    }
                    // Before Q, a zero-length file at the camera path is removed; a file with
                    // content is kept, and only the path is forgotten.
                    if (mCameraPhotoPath != null) {
                        File file = new File(mCameraPhotoPath);
                        if (file.exists() && file.length() == 0) { // Check if file is empty
                            if (file.delete()) {
                                mCameraPhotoPath = null;
                            }
                        } else {
                            mCameraPhotoPath = null;
                        }
                    }
                    // From Q the capture target is an image row made before launch. A row that
                    // was not handed to the page stays empty, so it is removed.
                    if (outputFileUri != null) {
                        // For example, picking a gallery image on Q or later delivers that image's
                        // URI, so the prepared capture row is not in results and is deleted.
                        if (results == null || !Arrays.asList(results).contains(outputFileUri)) {
                            mainActivity.getApplicationContext().getContentResolver().delete(outputFileUri, null, null);
                        }
                        outputFileUri = null;
                    }
                });
    }

    //endregion

    //region Loading progress
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Progress arrives as 0 to 100 and is passed unchanged to the activity's bar.
        mainActivity.updateProgressBar(newProgress);
        super.onProgressChanged(view, newProgress);

    }

    //endregion

    //region File chooser

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Always returns true, so the WebView waits on filePathCallback; each exit answers it,
        // either at once with null or later from imageUploadResultLauncher.
        boolean isStoragePermissionGranted = isStoragePermissionGranted();

        // Below Android 13 storage counts as granted, so this branch runs only on 13 and later
        // when READ_MEDIA_IMAGES is missing.
        if (!isStoragePermissionGranted) {
            showStoragePermissionRationaleDialog();
            filePathCallback.onReceiveValue(null);
            return true;
        } else if (!_cameraPermissionDialogShown && !isCameraPermissionGranted()) {
            // A missing camera permission interrupts only the first open per instance; after that
            // the chooser opens with the gallery picker alone.
            showCameraPermissionRationaleDialog();
            _cameraPermissionDialogShown = true;
            filePathCallback.onReceiveValue(null);
            return true;
        }
        // A chooser still pending from an earlier call is cancelled so that its page callback is
        // not left unanswered.
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
        }
        mUploadMessage = filePathCallback;

        // Select pictures intent
        Intent getContentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Asks for openable image content with multiple selection allowed; the result handler
        // reads ClipData for the multi-select case.
        getContentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        getContentSelectionIntent.setType("image/*");

        // Camera capture image intent
        Intent takePictureIntent = null;
        // The camera is offered only when the permission is held and some activity can handle
        // capture.
        if (isCameraPermissionGranted()) {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;

                // If createImageUri returns null on Q or later, the camera is still offered
                // without an output target, and its result then goes through the bitmap-in-extras
                // branch of the handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    outputFileUri = createImageUri();
                    if (outputFileUri != null)
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                } else {
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        mCameraPhotoPath = photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
            }
        }

        // Creating file chooser or chooser with a camera option
        Intent[] intentSelection = (takePictureIntent != null) ? new Intent[]{takePictureIntent} : new Intent[]{};
        // The gallery picker is the main intent and the camera, when present, an extra entry; an
        // empty array gives a plain picker.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getContentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, mainActivity.getString(R.string.upload_images));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentSelection);
        imageUploadResultLauncher.launch(chooserIntent);

        return true;
    }

    //endregion

    //region Full screen video support

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {

        // A second show request while a view is up tears the current one down and returns without
        // showing the new view.
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }

        // 1. Stash the current state
        customViewCallback = callback;
        // 2. Stash the custom view
        mCustomView = view;
        // Saved so onHideCustomView can scroll back to the same place.
        positionY = webView.getScrollY();

        // The decor view is cast to FrameLayout so the custom view can be stacked over the whole
        // window at match-parent size.
        FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
        FrameLayout.LayoutParams fullscreenParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        decor.addView(mCustomView, fullscreenParams);

        // Status and navigation bars are hidden together for fullscreen and shown again in
        // onHideCustomView.
        WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(mainActivity.getWindow(), mainActivity.getWindow().getDecorView());
        windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onHideCustomView() {

        FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        mCustomView = null;

        WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(mainActivity.getWindow(), mainActivity.getWindow().getDecorView());
        windowInsetsControllerCompat.show(WindowInsetsCompat.Type.systemBars());

        // Tells the WebView that the custom view is gone; the field is cleared so a repeated hide
        // does not call it twice.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        // Posted 300 ms later instead of applied at once, so it runs on the UI thread after the
        // view changes above have been handled.
        webView.postDelayed(() -> webView.scrollTo(0, positionY), 300);

    }

    /**
     * Only checks the CAMERA grant and requests nothing.
     */
    public boolean isCameraPermissionGranted() {
        return mainActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isStoragePermissionGranted() {
        // READ_MEDIA_IMAGES exists from Android 13; earlier versions are treated as granted
        // without a check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || mainActivity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
    }

    //region Temp image creating
    private File createImageFile() throws IOException {
        // The name is JPEG_ plus a local timestamp with one-second resolution, so the name changes
        // at most once per second.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";

        // Only the path is built here; the file itself is not created.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(storageDir.getPath() + File.separator + imageFileName);
    }

    private Uri createImageUri() {
        String dirState = Environment.getExternalStorageState();
        ContentValues values = new ContentValues();
        // The row goes under Pictures/ plus the app name, on the external volume when it is
        // mounted and on the internal one otherwise.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + mainActivity.getText(R.string.app_name));
        if (dirState.equals(Environment.MEDIA_MOUNTED)) {
            return mainActivity.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return mainActivity.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
        }
    }

    //endregion

    //region Permission dialogs

    private void showStoragePermissionRationaleDialog() {
        String mediaImagesDialogBody;
        String mediaImagesDialogButton;

        // On Android 13 and later, the first request goes straight to the system prompt when the
        // system asks for no rationale and the app's own dialog has never been shown. Every other
        // call, including all calls below 13, records the flag and shows the app's dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES) && !LocalStorage.isStoragePermissionRationaleShowed(mainActivity)) {
            fileChooserPermissionActivityResultLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            LocalStorage.setStoragePermissionRationaleShowed(mainActivity);
            mediaImagesDialogBody = mainActivity.getString(R.string.storage_dialog_body_settings);
            mediaImagesDialogButton = mainActivity.getString(R.string.preferences);

            // When a rationale is allowed, the positive button requests the permission again.
            // Otherwise the settings text stays, and the button opens the app's system details
            // page, where the user can grant it by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                mediaImagesDialogBody = mainActivity.getString(R.string.storage_dialog_body);
                mediaImagesDialogButton = mainActivity.getString(R.string.got_it);
            }

            if (_storagePermissionDialog == null) {
                @SuppressLint("InflateParams") View dialogView = View.inflate(mainActivity, R.layout.storage_rationale, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                dialogBuilder.setCancelable(false).setView(dialogView);
                _storagePermissionDialog = dialogBuilder.create();
                _storagePermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            // Views are looked up after show(), once the dialog's content view has been installed.
            _storagePermissionDialog.show();
            TextView mediaImagesDialogViewBody = _storagePermissionDialog.findViewById(R.id.permissionDialogBody);
            Button mediaImagesDialogViewPositiveBtn = _storagePermissionDialog.findViewById(R.id.positiveButton);
            Button mediaImagesDialogViewNegativeBtn = _storagePermissionDialog.findViewById(R.id.negativeButton);

            mediaImagesDialogViewBody.setText(mediaImagesDialogBody);
            mediaImagesDialogViewPositiveBtn.setText(mediaImagesDialogButton);

            // The rationale state is checked again at click time instead of reusing the texts
            // chosen above.
            mediaImagesDialogViewPositiveBtn.setOnClickListener(view -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                    fileChooserPermissionActivityResultLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mainActivity.getPackageName(), null);
                    intent.setData(uri);
                    intent.putExtra("app_package", mainActivity.getPackageName());
                    intent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mainActivity.getPackageName());
                    mainActivity.startActivity(intent);
                }
                _storagePermissionDialog.dismiss();
            });

            mediaImagesDialogViewNegativeBtn.setOnClickListener(view -> _storagePermissionDialog.dismiss());

            // Set after show() so the dialog spans the screen width and wraps its height.
            Objects.requireNonNull(_storagePermissionDialog.getWindow()).setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Same flow as the storage dialog, using CAMERA, the camera flag in LocalStorage and the
     * camera_rationale layout. Below Android 13 the first branch is never taken, so the dialog
     * always appears with the settings text.
     */
    private void showCameraPermissionRationaleDialog() {
        String body;
        String okButton;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !LocalStorage.isCameraPermissionRationaleShowed(mainActivity)) {
            fileChooserPermissionActivityResultLauncher.launch(Manifest.permission.CAMERA);
        } else {
            // Stored as true so later calls skip the direct system request and show this dialog.
            LocalStorage.saveCameraPermissionRationaleShowed(mainActivity, true);
            body = mainActivity.getString(R.string.camera_dialog_body_settings);
            okButton = mainActivity.getString(R.string.preferences);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                body = mainActivity.getString(R.string.camera_dialog_body);
                okButton = mainActivity.getString(R.string.got_it);
            }

            if (_cameraPermissionDialog == null) {
                @SuppressLint("InflateParams") View dialogView = View.inflate(mainActivity, R.layout.camera_rationale, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                dialogBuilder.setCancelable(false).setView(dialogView);
                _cameraPermissionDialog = dialogBuilder.create();
                _cameraPermissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }

            _cameraPermissionDialog.show();
            TextView cameraDialogViewBody = _cameraPermissionDialog.findViewById(R.id.permissionDialogBody);
            Button cameraDialogViewPositiveBtn = _cameraPermissionDialog.findViewById(R.id.positiveButton);
            Button cameraDialogViewNegativeBtn = _cameraPermissionDialog.findViewById(R.id.negativeButton);

            cameraDialogViewBody.setText(body);
            cameraDialogViewPositiveBtn.setText(okButton);

            cameraDialogViewPositiveBtn.setOnClickListener(view -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mainActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    fileChooserPermissionActivityResultLauncher.launch(Manifest.permission.CAMERA);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", mainActivity.getPackageName(), null);
                    intent.setData(uri);
                    intent.putExtra("app_package", mainActivity.getPackageName());
                    intent.putExtra("app_uid", mainActivity.getApplicationInfo().uid);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, mainActivity.getPackageName());
                    mainActivity.startActivity(intent);
                }
                _cameraPermissionDialog.dismiss();
            });

            cameraDialogViewNegativeBtn.setOnClickListener(view -> _cameraPermissionDialog.dismiss());

            Objects.requireNonNull(_cameraPermissionDialog.getWindow()).setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    //endregion

    //endregion
}
