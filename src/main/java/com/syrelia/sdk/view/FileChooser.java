package com.syrelia.sdk.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The SDK web view's file chooser. It keeps the page's callback in the static fields below and
 * starts the picker (files, plus the camera when the page asks to capture and there is one) for result 9001, which
 * MSActivity.onActivityResult answers.
 */
public class FileChooser extends WebChromeClient {

    static final int REQUEST_CODE = 9001;

    /**
     * API 21 and up.
     */
    public static ValueCallback<Uri[]> filePathCallbacks;
    /**
     * Before API 21 (MSActivity's other branch); this chooser sets only the one above.
     */
    public static ValueCallback<Uri> filePathCallback;
    /**
     * Where the camera writes its photo, as a Uri string; null when the camera was not offered.
     */
    public static String cameraPath;

    private final Activity activity;

    public FileChooser(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser left unanswered must be answered before the page can open another.
        if (filePathCallbacks != null) {
            filePathCallbacks.onReceiveValue(null);
        }
        filePathCallbacks = callback;
        String type = null;
        if (params != null && params.getAcceptTypes() != null) {
            for (String acceptType : params.getAcceptTypes()) {
                if (!TextUtils.isEmpty(acceptType)) {
                    type = acceptType;
                    break;
                }
            }
        }
        return startPicker(type, params != null && params.isCaptureEnabled());
    }

    private boolean startPicker(String type, boolean capture) {
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType(TextUtils.isEmpty(type) ? "*/*" : type);
        Intent chooser = Intent.createChooser(content, null);
        cameraPath = null;
        Intent camera = capture ? cameraIntent() : null;
        if (camera != null) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        try {
            activity.startActivityForResult(chooser, REQUEST_CODE);
            return true;
        } catch (Exception e) {
            filePathCallbacks = null;
            filePathCallback = null;
            return false;
        }
    }

    private Intent cameraIntent() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera.resolveActivity(activity.getPackageManager()) == null) {
            return null;
        }
        try {
            Uri output = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            if (output == null) {
                return null;
            }
            cameraPath = output.toString();
            camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return camera;
        } catch (Exception e) {
            return null;
        }
    }
}
