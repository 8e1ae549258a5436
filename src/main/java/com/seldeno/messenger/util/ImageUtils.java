/*
 * Bitmap helpers for loading and presenting images. readImageBounds and readFileBounds read only
 * the dimensions, returning options with inJustDecodeBounds reset so the same object can be passed
 * to calculateInSampleSize and then to a real decode. getExifOrientation and rotateImageIfNeeded
 * return the raw EXIF orientation code or the rotated image, and rotateBitmap converts that code
 * to degrees through exifToDegrees. makeInitialsAvatar and makeRoundedCornerImage draw new
 * ARGB_8888 bitmaps and return null when the allocation runs out of memory.
 */
package com.seldeno.messenger.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.amsconnectapp.messenger.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import androidx.exifinterface.media.ExifInterface;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * Returns 1 when either requested size is 0 or negative, or when the image already fits.
     * Otherwise it returns the rounded ratio of the shorter side. Example: 4000x3000 into
     * 1000x1000 gives widthRatio 4 and heightRatio 3; the image is wider, so 3 is returned.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqHeight > 0 && reqWidth > 0 && (height > reqHeight || width > reqWidth)) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the ratio of the shorter side as inSampleSize value
            inSampleSize = width > height ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Decodes only the header, so no pixels are allocated. Returns null if the URI cannot be
     * opened or the stream fails to close.
     */
    public static BitmapFactory.Options readImageBounds(ContentResolver cr, final Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // First decode with inJustDecodeBounds=true to check dimensions
        try {
            final InputStream is = cr.openInputStream(uri);

            if (is == null) {
                LogHelper.logDebug(TAG,"Error opening image");
                return null;
            }

            BufferedInputStream bStream = new BufferedInputStream(is);
            BitmapFactory.decodeStream(bStream, null, options);
            bStream.close();

        } catch (FileNotFoundException fe) {
            LogHelper.logError(TAG,"Error opening image", fe);
            return null;
        } catch (IOException ioe) {
            LogHelper.logError(TAG,"Error closing stream", ioe);
            return null;
        }

        options.inJustDecodeBounds = false;

        return options;
    }

    public static BitmapFactory.Options readFileBounds(final String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        options.inJustDecodeBounds = false;

        // BitmapFactory sets outWidth to -1 when the file cannot be decoded, so unreadable files
        // give null.
        if (options.outWidth == -1) return null;

        return options;
    }

    /**
     * Returns the raw EXIF orientation code, not degrees, for rotateBitmap. It gives 0 when the
     * stream is null, the tag is absent or an IOException occurs.
     */
    public static int getExifOrientation(ContentResolver cr, final Uri uri) {
        int orientation = 0;
        try {
            final InputStream is = cr.openInputStream(uri);
            if (is != null) {
                try {
                    final ExifInterface exif = new ExifInterface(is);
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                } finally {
                    is.close();
                }
            }
        } catch (IOException ioe) {
            LogHelper.logError(TAG, "Error getting exif tags", ioe);
        }
        return orientation;
    }

    private static ExifInterface readExif(final File srcFile) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(srcFile.getPath());
        } catch (IOException ioe) {
            LogHelper.logError(TAG, "Error getting exif tags", ioe);
            return null;
        }
        return exif;
    }

    /**
     * The text size is 40% of sz. Because of integer division, the x offset centres the text
     * horizontally and the baseline lands half the text height below the centre. Example: sz 100
     * with text bounds 40x30 draws at x 30, baseline 65.
     */
    public static Bitmap makeInitialsAvatar(Context context, String text, int sz) {
        Bitmap bm;
        try {
            bm = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oom) {
            LogHelper.logDebug(TAG, "makeInitialsAvatar failed for (%s) at (%d)", text, sz);
            return null;
        }
        Canvas canvas = new Canvas(bm);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.avatar_background));
        // A filled oval in the full sz x sz square, giving a circular background.
        canvas.drawOval(new RectF(0, 0, sz, sz), p);

        p.setColor(ContextCompat.getColor(context, R.color.avatar_foreground));
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(sz * .4f);

        Rect bounds = new Rect();
        p.getTextBounds(text, 0, text.length(), bounds);

        canvas.drawText(text, (sz - bounds.width()) / 2, (sz + bounds.height()) / 2, p);

        return bm;
    }

    /**
     * Draws the source through a clamped shader onto a same-size transparent bitmap, so the pixels
     * outside the rounded rectangle stay transparent. corners is the radius in pixels for both
     * axes.
     */
    public static Bitmap makeRoundedCornerImage(Bitmap image, int corners) {
        Bitmap bm;
        try {
            bm = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError oom) {
            LogHelper.logDebug(TAG, "makeRoundedCornerImage failed at (%d)", corners);
            return null;
        }
        Canvas canvas = new Canvas(bm);

        final BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        final RectF rect = new RectF(0.0f, 0.0f, image.getWidth(), image.getHeight());

        // rect contains the bounds of the shape
        // radius is the radius in pixels of the rounded corners
        // paint contains the shader that will texture the shape
        canvas.drawRoundRect(rect, corners, corners, paint);

        return bm;
    }

    /**
     * orientation is an EXIF code, not degrees. 0 returns the source itself. Codes that
     * exifToDegrees does not map, such as flips, rotate by 0 degrees.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(exifToDegrees(orientation));
            Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    source.getHeight(), matrix, true);
            return rotatedBitmap;
        }

        return source;
    }

    /**
     * PNG input is returned unchanged. Otherwise the orientation is read from the file's own EXIF
     * data, and an unreadable file returns original.
     */
    public static Bitmap rotateImageIfNeeded(final File file, Bitmap original, final BitmapFactory.Options options) {
        if (options != null && options.outMimeType != null && options.outMimeType.equals("image/png"))
            return original;

        final ExifInterface exif = readExif(file);
        if (exif == null) return original;

        final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        return rotateBitmap(original, orientation);
    }

    /**
     * Maps only the three pure rotation codes. Every other code gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }
}
