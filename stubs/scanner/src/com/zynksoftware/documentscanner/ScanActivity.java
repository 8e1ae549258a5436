// Stand-in for the document scanner library's com.zynksoftware.documentscanner.ScanActivity (not served here).
// No camera here: the scan is made from an image that the user picks. The original is saved as picked, the
// "cropped" image is the whole picture (no edge detection), and the transformed image is a grey-scale copy
// saved with the configured type and quality, scaled down until it fits the configured size.
package com.zynksoftware.documentscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zynksoftware.documentscanner.model.DocumentScannerErrorModel;
import com.zynksoftware.documentscanner.model.ScannerResults;
import com.zynksoftware.documentscanner.ui.DocumentScanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ScanActivity extends AppCompatActivity {
    private static final int REQUEST_PICK_IMAGE = 7301;
    private static final String STATE_PICKING = "scan_picking";

    private boolean mPicking;

    public abstract void onError(DocumentScannerErrorModel error);

    public abstract void onSuccess(ScannerResults scannerResults);

    public abstract void onClose();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPicking = savedInstanceState.getBoolean(STATE_PICKING);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PICKING, mPicking);
    }

    /**
     * Opens the scanning screen: here, the picker for the image to scan.
     */
    public void addFragmentContentLayout() {
        // Unlike the library, where this call shows its camera screen, this stub starts an image
        // picker, and only while no pick is pending. mPicking is kept in the saved state, so an
        // activity recreated during the pick that calls this again opens no second picker.
        if (mPicking) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mPicking = true;
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        mPicking = false;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            onClose();
            return;
        }
        scan(data.getData());
    }

    private void scan(Uri uri) {
        File original;
        Bitmap bitmap;
        try {
            original = newFile("original", "img");
            try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(original)) {
                if (in == null) {
                    throw new IOException("no data for " + uri);
                }
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            bitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
        } catch (IOException e) {
            onError(new DocumentScannerErrorModel(DocumentScannerErrorModel.ErrorMessage.TAKE_IMAGE_FROM_GALLERY_ERROR, e));
            return;
        }
        if (bitmap == null) {
            onError(new DocumentScannerErrorModel(DocumentScannerErrorModel.ErrorMessage.INVALID_IMAGE, null));
            return;
        }
        DocumentScanner.Configuration config = DocumentScanner.INSTANCE.getConfiguration();
        try {
            File cropped = newFile("cropped", extension(Bitmap.CompressFormat.PNG));
            write(cropped, compress(bitmap, Bitmap.CompressFormat.PNG, 100));
            File transformed = newFile("transformed", extension(config.getImageType()));
            write(transformed, fitToSize(toGrey(bitmap), config));
            onSuccess(new ScannerResults(original, cropped, transformed));
        } catch (IOException e) {
            onError(new DocumentScannerErrorModel(DocumentScannerErrorModel.ErrorMessage.CROPPING_FAILED, e));
        }
    }

    private static Bitmap toGrey(Bitmap source) {
        Bitmap grey = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(grey).drawBitmap(source, 0f, 0f, paint);
        return grey;
    }

    // compress with the configured type and quality; halve the picture until it fits the configured size
    private static byte[] fitToSize(Bitmap bitmap, DocumentScanner.Configuration config) {
        byte[] bytes = compress(bitmap, config.getImageType(), config.getImageQuality());
        while (config.getImageSize() > 0 && bytes.length > config.getImageSize() && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true);
            bytes = compress(bitmap, config.getImageType(), config.getImageQuality());
        }
        return bytes;
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    private static String extension(Bitmap.CompressFormat format) {
        return format == Bitmap.CompressFormat.PNG ? "png" : format == Bitmap.CompressFormat.JPEG ? "jpg" : "webp";
    }

    private File newFile(String kind, String extension) throws IOException {
        File dir = new File(getCacheDir(), "scans");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, kind + "_" + System.currentTimeMillis() + "." + extension);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
