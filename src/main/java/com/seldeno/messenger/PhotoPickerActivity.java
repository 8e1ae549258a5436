package com.seldeno.messenger;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.seldeno.messenger.util.ImageUtils;
import com.seldeno.messenger.util.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a photo from the gallery or the camera, without a screen of its own. The photo is scaled down, turned
 * upright and saved in the app's cache; loadPickedPhoto reads it from the result. The result is RESULT_OK with
 * the photo, RESULT_CANCELED when the user backed out, and RESULT_FIRST_USER when no photo could be had.
 */
public class PhotoPickerActivity extends AppCompatActivity {
    private static final String TAG = "PhotoPickerActivity";

    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    private static final String EXTRA_PHOTO_PATH = "EXTRA_PHOTO_PATH";
    private static final String SOURCE_GALLERY = "gallery";
    private static final String SOURCE_CAMERA = "camera";

    private static final String SAVED_CAMERA_FILE = "SAVED_CAMERA_FILE";
    private static final String SAVED_STARTED = "SAVED_STARTED";

    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_CAMERA_PERMISSION = 3;

    private static final int MAX_PHOTO_SIZE = 1600;

    private File cameraFile;
    private boolean started;

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static Intent createGalleryIntent(Context context) {
        return new Intent(context, PhotoPickerActivity.class).putExtra(EXTRA_SOURCE, SOURCE_GALLERY);
    }

    public static Intent createCameraIntent(Context context) {
        return new Intent(context, PhotoPickerActivity.class).putExtra(EXTRA_SOURCE, SOURCE_CAMERA);
    }

    /**
     * The photo of a RESULT_OK result, or null.
     */
    public static Bitmap loadPickedPhoto(Intent data) {
        String path = data != null ? data.getStringExtra(EXTRA_PHOTO_PATH) : null;
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean(SAVED_STARTED);
            String path = savedInstanceState.getString(SAVED_CAMERA_FILE);
            cameraFile = path != null ? new File(path) : null;
        }
        if (!started) {
            started = true;
            if (SOURCE_CAMERA.equals(getIntent().getStringExtra(EXTRA_SOURCE))) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                }
            } else {
                startGallery();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STARTED, started);
        if (cameraFile != null) {
            outState.putString(SAVED_CAMERA_FILE, cameraFile.getPath());
        }
    }

    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_GALLERY);
        } catch (ActivityNotFoundException e) {
            LogHelper.logError(TAG, "no gallery app", e);
            finishWithResult(RESULT_FIRST_USER, null);
        }
    }

    private void startCamera() {
        try {
            File dir = new File(getCacheDir(), "photos");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            cameraFile = File.createTempFile("camera", ".jpg", dir);
            Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (IOException | IllegalArgumentException | ActivityNotFoundException e) {
            LogHelper.logError(TAG, "cannot start the camera", e);
            finishWithResult(RESULT_FIRST_USER, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                finishWithResult(RESULT_CANCELED, null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode != RESULT_OK) {
            deleteCameraFile();
            finishWithResult(RESULT_CANCELED, null);
            return;
        }
        Uri source = requestCode == REQUEST_GALLERY
                ? (data != null ? data.getData() : null)
                : (cameraFile != null ? Uri.fromFile(cameraFile) : null);
        File photo = source != null ? savePhoto(source) : null;
        deleteCameraFile();
        finishWithResult(photo != null ? RESULT_OK : RESULT_FIRST_USER, photo);
    }

    // the picked image, scaled down and upright, as a JPEG in the cache; null when it cannot be read
    private File savePhoto(Uri source) {
        ContentResolver resolver = getContentResolver();
        BitmapFactory.Options options = ImageUtils.readImageBounds(resolver, source);
        if (options == null || options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, MAX_PHOTO_SIZE, MAX_PHOTO_SIZE);
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(source)) {
            bitmap = in != null ? BitmapFactory.decodeStream(in, null, options) : null;
        } catch (IOException e) {
            LogHelper.logError(TAG, "cannot read the photo", e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        bitmap = ImageUtils.rotateBitmap(bitmap, ImageUtils.getExifOrientation(resolver, source));
        File output = new File(new File(getCacheDir(), "photos"), "picked_photo.jpg");
        File dir = output.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        try (OutputStream out = new FileOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogHelper.logError(TAG, "cannot save the photo", e);
            return null;
        }
        return output;
    }

    private void deleteCameraFile() {
        if (cameraFile != null) {
            //noinspection ResultOfMethodCallIgnored
            cameraFile.delete();
            cameraFile = null;
        }
    }

    private void finishWithResult(int resultCode, File photo) {
        Intent result = new Intent();
        if (photo != null) {
            result.putExtra(EXTRA_PHOTO_PATH, photo.getPath());
        }
        setResult(resultCode, result);
        finish();
    }
}
