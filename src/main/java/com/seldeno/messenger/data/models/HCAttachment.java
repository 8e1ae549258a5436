/*
 * Wraps an attachment's JSON record and adds state kept outside the JSON: the bytes of an
 * attachment made on this device, a loading flag, a saved flag and a view tag. Attachments built
 * from server JSON start as saved, while ones made on this device start unsaved until setSaved is
 * called. File content is fetched asynchronously through the current session's file manager. The
 * type checks read the MIME string, mostly its lowercased part before the slash. The pixel sizes
 * are static, shared by all attachments, and hold the dp values until initAttachmentMetrics scales
 * them by the screen density.
 */
package com.seldeno.messenger.data.models;

import android.content.Context;

import com.seldeno.messenger.util.CachedFileManager;
import com.amsconnectapp.messenger.R;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.SessionManager;

/**
 * A file attached to a message: its name, MIME type, preview flag and metadata (e.g. a voice message's duration).
 * An attachment made on this device also holds the bytes to upload.
 */
public class HCAttachment extends HCBase {
    private static final int THREAD_ATTACHMENT_MAX_SIZE_DP = 100;
    private static final int ATTACHMENT_BUTTON_SIZE_DP = 40;
    /**
     * Starts equal to the dp value, which is the right size at density 1, and is overwritten by
     * initAttachmentMetrics.
     */
    public static int THREAD_ATTACHMENT_MAX_SIZE_PX = THREAD_ATTACHMENT_MAX_SIZE_DP;
    public static int ATTACHMENT_BUTTON_SIZE_PX = ATTACHMENT_BUTTON_SIZE_DP;

    private byte[] mAttachmentData;
    private boolean mLoading;
    private boolean mSaved;
    private Object mTag;

    // region Creation

    public HCAttachment(JSONObject json_data) {
        super(json_data);
        // Built from a record that already exists remotely, so it starts saved.
        mSaved = true;
    }

    // an attachment made on this device, to be uploaded
    public HCAttachment(String name, String mimeType, byte[] data, JSONObject metadata) {
        // mSaved keeps its default of false here and changes only when setSaved is called.
        setStringField("name", name);
        setStringField("mime_type", mimeType);
        if (metadata != null) {
            setJSONField("metadata", metadata);
        }
        mAttachmentData = data;
    }

    public static void initAttachmentMetrics(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.625, 100 dp
        // gives 262.5 + 0.5, cast to 263, and 40 dp gives 105 + 0.5, cast to 105.
        THREAD_ATTACHMENT_MAX_SIZE_PX = (int) (THREAD_ATTACHMENT_MAX_SIZE_DP * density + 0.5f);
        ATTACHMENT_BUTTON_SIZE_PX = (int) (ATTACHMENT_BUTTON_SIZE_DP * density + 0.5f);
    }

    // endregion

    // region Data

    public byte[] getAttachmentData() {
        return mAttachmentData;
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Fetch the attachment's file through the current store's cache; the listener gets the decrypted stream.
     */
    public void loadData(Context context, final CachedFileManager.DataReadyListener listener) {
        // The flag is cleared inside the wrapping callback before the caller's listener runs, so
        // that listener already sees isLoading as false.
        mLoading = true;
        SessionManager.requireCurrent().getFileManager(context).fetchAttachment(this, new CachedFileManager.DataReadyListener() {
            @Override
            public void onDataReady(Object data, File encryptedSource, InputStream stream) {
                mLoading = false;
                listener.onDataReady(data, encryptedSource, stream);
            }
        });
    }

    public boolean isSaved() {
        return mSaved;
    }

    public void setSaved() {
        mSaved = true;
    }

    // endregion

    // region Fields

    /**
     * The length of a voice message as m:ss, from its metadata (seconds).
     */
    public String getDuration() {
        JSONObject metadata = getMetadata();
        if (metadata == null || !metadata.has("duration")) {
            return "";
        }
        // optLong gives 0 if the value is not a number. 125 seconds formats as 2:05, and 3725
        // seconds as 62:05, because minutes are not split into hours.
        long seconds = metadata.optLong("duration");
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getExtension() {
        String name = getName();
        int index = name.lastIndexOf('.');
        // A name with no dot, or with a dot as its last character, falls back to the MIME subtype.
        // For example, "scan." with "image/png" gives "png", and "a.tar.gz" gives "gz".
        if (index >= 0 && index < name.length() - 1) {
            return name.substring(index + 1);
        }
        return getMediaSubtype();
    }

    public int getIcon() {
        // Checks run in this order, so a PDF gets its own icon and is never caught by the later
        // checks. Any other type gets the generic file icon.
        if (isImage()) {
            return R.drawable.attachment_image;
        } else if (isPdf()) {
            return R.drawable.attachment_pdf;
        } else if (isText()) {
            return R.drawable.attachment_text;
        } else if (isAudio()) {
            return R.drawable.attachment_audio;
        }
        return R.drawable.attachment_file;
    }

    private String getMediaType() {
        String mimeType = getMimeType();
        int index = mimeType.indexOf('/');
        // With no slash, the whole MIME string counts as the type. The result is lowercased, so
        // "Image/PNG" gives "image".
        return (index >= 0 ? mimeType.substring(0, index) : mimeType).toLowerCase(Locale.US);
    }

    public String getMediaSubtype() {
        String mimeType = getMimeType();
        int index = mimeType.indexOf('/');
        // Unlike the media type, the subtype keeps its case, and it is empty when the MIME string
        // has no slash.
        return index >= 0 ? mimeType.substring(index + 1) : "";
    }

    public JSONObject getMetadata() {
        return getJson_data().optJSONObject("metadata");
    }

    public String getMimeType() {
        return getStringField("mime_type");
    }

    public String getName() {
        return getStringField("name");
    }

    public Object getTag() {
        return mTag;
    }

    public boolean hasPreview() {
        return getBooleanField("has_preview");
    }

    public boolean isApplication() {
        return getMediaType().equals("application");
    }

    public boolean isAudio() {
        return getMediaType().equals("audio");
    }

    public boolean isImage() {
        return getMediaType().equals("image");
    }

    public boolean isPdf() {
        // Compares the whole MIME string, ignoring case, while the other checks compare only the
        // lowercased part before the slash.
        return getMimeType().equalsIgnoreCase("application/pdf");
    }

    public boolean isText() {
        return getMediaType().equals("text");
    }

    // the view holder showing this attachment
    public void setTag(Object tag) {
        mTag = tag;
    }

    // endregion
}
