/*
 * Puts images into ImageViews from the encrypted file cache. It decodes them at a reduced sample
 * size, corrects EXIF rotation and rounds profile images. Each load tags the view with a key such
 * as "a/<id>" before asking CachedFileManager for the file. deliver then posts the result to the
 * main thread and applies it only if the tag still matches, so the latest request for a view wins.
 * Initials avatars skip the cache and are drawn directly. PDF thumbnails copy the stream to a
 * temporary file so that PdfRenderer can open it.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.seldeno.messenger.data.models.HCProfile;
import com.amsconnectapp.messenger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images into views through the encrypted file cache: profile images ("p"), attachments ("a"),
 * attachment previews ("ap"), PDF thumbnails (page one of an "a" file) and initials avatars ("X-ia",
 * drawn here from the initials given as the name).
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    /**
     * Told on the main thread when an image has been loaded into its view. Implement either method.
     */
    public interface ImageLoadCallback {
        /**
         * deliver only ever calls onBitmapLoaded, and its default forwards to onImageLoaded. An
         * override of onBitmapLoaded therefore replaces onImageLoaded unless it forwards as well.
         */
        default void onBitmapLoaded(Bitmap bitmap) {
            onImageLoaded(bitmap);
        }

        default void onImageLoaded(Bitmap bitmap) {
        }
    }

    /**
     * Holding the application context keeps a long-lived loader from keeping an activity alive.
     */
    private final Context context;
    private final CachedFileManager fileManager;
    /**
     * Every change to a view goes through this handler, whatever thread the cache listener runs
     * on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context, CachedFileManager fileManager) {
        this.context = context.getApplicationContext();
        this.fileManager = fileManager;
    }

    public ImageLoader(Context context, HCProfile profile) {
        // Builds a cache manager of its own for the given profile.
        this(context, new CachedFileManager(context, profile));
    }

    /**
     * Reads an image that is already in the cache, scaled down to about width x height; null when it is not cached.
     */
    public Bitmap loadBitmap(String kind, String name, int width, int height) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        if ("X-ia".equals(kind)) {
            // The avatar side is the largest of width, height and 48 dp. For example, width 100,
            // height 60 and density 2 give max(100, 96) = 100.
            return ImageUtils.makeInitialsAvatar(context, name, Math.max(Math.max(width, height), defaultSize()));
        }
        // Unlike loadInto, this never starts a fetch: if the file is not cached yet, the result is
        // null.
        File file = fileManager.getExistingFile(kind, name);
        if (file == null) {
            return null;
        }
        return decodeCachedFile(kind, file, width, height);
    }

    /**
     * A drawable resource as a bitmap.
     */
    public Bitmap loadBitmap(Context context, int resId) {
        // decodeResource returns null for drawables that are not bitmaps, such as vectors, which
        // are then drawn onto a canvas instead.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, so 48 dp is used instead.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Loads an image of the given kind into the view, fetching it when it is not cached.
     */
    public void loadImage(Context context, String kind, String name, ImageView imageView, int width, int height, ImageLoadCallback callback) {
        // Passing 0 for both the error and wait images means nothing is shown while loading or
        // when the load fails.
        loadInto(kind, name, imageView, width, height, 0, 0, callback);
    }

    /**
     * Loads an attachment's image into the view: waitImage while it loads, errorImage when it cannot be shown,
     * defaultImage (or errorImage) when there is no attachment.
     */
    public void loadAttachment(Context context, String sender, String attachmentId, ImageView imageView, int errorImage, int waitImage, int defaultImage, ImageLoadCallback callback) {
        if (TextUtils.isEmpty(attachmentId)) {
            // With no attachment the view gets the default image, or the error image if there is
            // no default. If both are 0 the view is left as it is.
            setImageResource(imageView, defaultImage != 0 ? defaultImage : errorImage);
            return;
        }
        LogHelper.logDebug(TAG, "loadAttachment %s from %s", attachmentId, sender);
        // The target size comes from the layout params, then the measured size, then the screen
        // size, so the decoder can subsample large images.
        loadInto("a", attachmentId, imageView, targetWidth(imageView), targetHeight(imageView), errorImage, waitImage, callback);
    }

    /**
     * Loads a user's profile image (by its image name) into the view.
     */
    public void loadUserImage(String sender, ImageView imageView, int errorImage, int waitImage, ImageLoadCallback callback) {
        if (TextUtils.isEmpty(sender)) {
            setImageResource(imageView, errorImage);
            return;
        }
        loadInto("p", sender, imageView, targetWidth(imageView), targetHeight(imageView), errorImage, waitImage, callback);
    }

    /**
     * Renders the first page of a PDF attachment into the view.
     */
    public void loadPdfThumbnail(Context context, final String attachmentId, final ImageView imageView, final int width, final int height, final ImageLoadCallback callback) {
        if (TextUtils.isEmpty(attachmentId)) {
            return;
        }
        // The "pdf/" prefix differs from the "a/" key of a plain image load of the same
        // attachment. A view switched to the thumbnail therefore ignores that earlier load when it
        // arrives.
        final String requestKey = "pdf/" + attachmentId;
        imageView.setTag(R.id.image_loader_request, requestKey);
        fileManager.requestFile("a", attachmentId, null, new CachedFileManager.DataReadyListener() {
            @Override
            public void onDataReady(Object data, File encryptedSource, InputStream stream) {
                // Unlike loadInto, this renders from the listener's stream. A null stream or a
                // render failure gives null, and because the error image is 0 the view keeps what
                // it shows.
                Bitmap bitmap = renderPdfPage(stream, width > 0 ? width : defaultSize(), height > 0 ? height : defaultSize());
                deliver(imageView, requestKey, bitmap, 0, callback);
            }
        });
    }

    private void loadInto(final String kind, final String name, final ImageView imageView, final int width, final int height,
                          final int errorImage, int waitImage, final ImageLoadCallback callback) {
        if (TextUtils.isEmpty(name)) {
            // An empty name fails at once with the error image, and the view's tag is not changed.
            setImageResource(imageView, errorImage);
            return;
        }
        final String requestKey = kind + "/" + name;
        // The tag is set before anything else, so a result for an earlier request on this view is
        // dropped when it is delivered.
        imageView.setTag(R.id.image_loader_request, requestKey);

        if ("X-ia".equals(kind)) {
            // The avatar is drawn synchronously, but it still goes through deliver so the view is
            // updated on the main thread.
            deliver(imageView, requestKey, loadBitmap(kind, name, width, height), errorImage, callback);
            return;
        }

        if (waitImage != 0) {
            // The wait image shows until deliver puts in the bitmap or the error image.
            imageView.setImageResource(waitImage);
        }
        fileManager.requestFile(kind, name, null, new CachedFileManager.DataReadyListener() {
            @Override
            public void onDataReady(Object data, File encryptedSource, InputStream stream) {
                // The stream is not used here. decodeCachedFile opens the cached file again, once
                // for bounds, once for pixels and once for EXIF.
                closeQuietly(stream);
                Bitmap bitmap = (encryptedSource != null) ? decodeCachedFile(kind, encryptedSource, width, height) : null;
                deliver(imageView, requestKey, bitmap, errorImage, callback);
            }
        });
    }

    private void deliver(final ImageView imageView, final String requestKey, final Bitmap bitmap, final int errorImage, final ImageLoadCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // the view may have been given another image since
                if (!requestKey.equals(imageView.getTag(R.id.image_loader_request))) {
                    return;
                }
                // A null bitmap shows the error image, and the callback is not called.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    if (callback != null) {
                        callback.onBitmapLoaded(bitmap);
                    }
                } else {
                    setImageResource(imageView, errorImage);
                }
            }
        });
    }

    private Bitmap decodeCachedFile(String kind, File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and MIME type, which are needed to pick a
        // sample size before any pixels are allocated.
        options.inJustDecodeBounds = true;
        InputStream input = fileManager.openDecryptedStream(file);
        if (input == null) {
            return null;
        }
        try {
            BitmapFactory.decodeStream(input, null, options);
        } finally {
            closeQuietly(input);
        }
        // Zero or negative bounds mean the decoder did not recognise the data as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            LogHelper.logDebug(TAG, "not an image: %s", file.getName());
            return null;
        }

        options.inSampleSize = ImageUtils.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        // The first stream has already been consumed and closed, so decoding the pixels needs a
        // fresh decrypted stream.
        input = fileManager.openDecryptedStream(file);
        if (input == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (OutOfMemoryError oom) {
            LogHelper.logDebug(TAG, "out of memory decoding %s", file.getName());
            return null;
        } finally {
            closeQuietly(input);
        }
        if (bitmap == null) {
            return null;
        }

        // EXIF rotation is applied to everything except PNG, using the orientation read from yet
        // another decrypted stream.
        if (!"image/png".equals(options.outMimeType)) {
            bitmap = ImageUtils.rotateBitmap(bitmap, readOrientation(file));
        }
        if ("p".equals(kind)) {
            // A radius of half the shorter side rounds the image into a circle or pill. For
            // example, 200×150 gives a radius of 75. If rounding returns null, the unrounded
            // bitmap is kept.
            Bitmap rounded = ImageUtils.makeRoundedCornerImage(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2);
            if (rounded != null) {
                bitmap = rounded;
            }
        }
        return bitmap;
    }

    private int readOrientation(File file) {
        InputStream input = fileManager.openDecryptedStream(file);
        if (input == null) {
            return 0;
        }
        try {
            // A missing tag gives ORIENTATION_UNDEFINED, which is 0 — the same value returned on a
            // read error.
            return new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException | RuntimeException e) {
            LogHelper.logError(TAG, "Error getting exif tags", e);
            return 0;
        } finally {
            closeQuietly(input);
        }
    }

    private Bitmap renderPdfPage(InputStream stream, int width, int height) {
        if (stream == null) {
            return null;
        }
        File temp = null;
        try {
            // PdfRenderer needs a seekable file descriptor, so the stream is copied to a temporary
            // file in the cache directory first.
            temp = File.createTempFile("thumb_", ".pdf", context.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(temp)) {
                AppInfo.copyStream(stream, output);
            }
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                if (renderer.getPageCount() < 1) {
                    return null;
                }
                try (PdfRenderer.Page page = renderer.openPage(0)) {
                    // fit the page into width x height, keeping its proportions
                    float scale = Math.min((float) width / page.getWidth(), (float) height / page.getHeight());
                    // For example, a 612×792 page fitted into 200×200 uses scale min(0.327, 0.253)
                    // = 0.253, giving 155×200. Math.max keeps each side at least 1, because
                    // createBitmap rejects zero sizes.
                    int w = Math.max(1, Math.round(page.getWidth() * scale));
                    int h = Math.max(1, Math.round(page.getHeight() * scale));
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // Rendering does not paint a background, so the bitmap is filled with white
                    // first to keep transparent areas from showing.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // Any failure, including running out of memory, yields null instead of throwing into
            // the cache listener.
            LogHelper.logDebug(TAG, "could not render PDF thumbnail: %s", e);
            return null;
        } finally {
            // On every path, success or failure, the source stream is closed and the temporary
            // copy is deleted.
            closeQuietly(stream);
            if (temp != null) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
            }
        }
    }

    private int targetWidth(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // MATCH_PARENT and WRAP_CONTENT are negative values, so only a fixed width in the layout
        // is used directly. Otherwise the measured width is used, or the screen width if the view
        // has not been laid out yet.
        if (params != null && params.width > 0) {
            return params.width;
        }
        return imageView.getWidth() > 0 ? imageView.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
    }

    private int targetHeight(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Same order as targetWidth, using heights and the screen height.
        if (params != null && params.height > 0) {
            return params.height;
        }
        return imageView.getHeight() > 0 ? imageView.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
    }

    private int defaultSize() {
        // 48 dp in pixels; for example, density 3 gives 144.
        return Math.round(48 * context.getResources().getDisplayMetrics().density);
    }

    private static void setImageResource(ImageView imageView, int resId) {
        // A resource id of 0 means "no image", so the view keeps its current content.
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream != null) {
            // Close errors are ignored because the data has already been read or abandoned.
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
