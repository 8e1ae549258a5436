/*
 * Loads and shows an image attachment. After the activity is created, it asks the attachment for
 * its data and receives a stream in onDataReady. ImageLoadTask then decodes the stream off the
 * main thread, scaled to the screen size. The bitmap comes back on the main thread and is shown,
 * or the viewer is closed when decoding produced nothing. If the fragment is no longer attached
 * and active, it closes the stream or drops the result instead of touching its views.
 */
package com.seldeno.messenger.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.CachedFileManager;
import com.seldeno.messenger.util.ImageUtils;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Shows an image attachment, scaled to fit the screen.
 */
public class AttachmentImageFragment extends AttachmentFragment implements CachedFileManager.DataReadyListener {
    private static final String TAG = LogHelper.getTag(AttachmentImageFragment.class);

    /**
     * Static and holding only a weak reference, so a running decode does not keep a closed
     * fragment in memory.
     */
    private static class ImageLoadTask extends AsyncTask<InputStream, Void, Bitmap> {
        private final WeakReference<AttachmentImageFragment> fragmentRef;
        private final int maxWidth;
        private final int maxHeight;

        ImageLoadTask(AttachmentImageFragment fragment, int maxWidth, int maxHeight) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        protected Bitmap doInBackground(InputStream... streams) {
            // try-with-resources closes the stream whatever happens; a null resource is allowed by
            // the statement and leads to a null result.
            try (InputStream stream = streams[0]) {
                if (stream == null) {
                    return null;
                }
                // The whole image is read into memory once so it can be decoded twice: first for
                // its bounds only, then for its pixels.
                byte[] data = AppInfo.readBytes(stream);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // Bounds of zero or less mean the bytes could not be read as an image.
                if (options.outWidth <= 0 || options.outHeight <= 0) {
                    return null;
                }
                // inSampleSize shrinks the decode to fit the screen; for example, a value of 4
                // decodes a 4000x3000 image at about 1000x750.
                options.inSampleSize = ImageUtils.calculateInSampleSize(options, maxWidth, maxHeight);
                options.inJustDecodeBounds = false;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception | OutOfMemoryError ex) {
                LogHelper.logWarn(TAG, "error loading attachment", ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            AttachmentImageFragment fragment = fragmentRef.get();
            // The user may have left before the decode ends, so views are touched only while the
            // fragment is still attached and active.
            if (fragment != null && fragment.isAttachedAndActive()) {
                fragment.showImage(bitmap);
            }
        }
    }

    private ImageView imageView;

    public static AttachmentImageFragment newInstance(HCAttachment attachment) {
        AttachmentImageFragment fragment = new AttachmentImageFragment();
        fragment.setAttachment(attachment);
        return fragment;
    }

    private void showImage(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            showContent(imageView);
        } else {
            // A null bitmap comes from a missing stream, unreadable bytes or a failed decode; each
            // of these closes the viewer.
            closeViewer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The image view is kept for showContent; super.onCreateView returns the view that is
        // actually used.
        imageView = (ImageView) inflater.inflate(R.layout.attachment_image, container, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HCAttachment attachment = getAttachment();
        if (attachment == null) {
            return;
        }
        // Runs after onCreateView, so imageView is already set when the data arrives. A fragment
        // without an attachment loads nothing.
        attachment.loadData(getContext(), this);
    }

    @Override
    public void onDataReady(Object sender, File file, InputStream data) {
        // No task will take over the stream on this path, so it has to be closed here.
        if (!isAttachedAndActive()) {
            try {
                if (data != null) {
                    data.close();
                }
            } catch (IOException e) {
                LogHelper.logWarn(TAG, "error closing attachment", e);
            }
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // From here the task owns the stream and closes it, and the screen's pixel size limits the
        // decode.
        new ImageLoadTask(this, metrics.widthPixels, metrics.heightPixels).execute(data);
    }
}
