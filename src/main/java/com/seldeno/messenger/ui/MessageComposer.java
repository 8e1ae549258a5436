/*
 * Everything the composer sends hangs off the bound HCThread. Attachments live in its pending
 * list, the chips in attachmentsView mirror that list, and updateSendButton recomputes the send
 * button after each change to text, attachments, lock or enabled state. Photos and scans come in
 * through handleActivityResult and voice messages through the record button's touch handling; all
 * of them end in addAttachment, which starts the upload whose callback updates the chip and may
 * trigger the send. cameraSelected carries the camera choice across the permission request and the
 * activity result, and the static drafts map keeps text across screens for as long as the process
 * lives. A thread has to be bound before attachments are added, since addAttachment drops them
 * while none is bound.
 */
package com.seldeno.messenger.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.seldeno.messenger.PhotoPickerActivity;
import com.seldeno.messenger.ScannerActivity;
import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCThread;
import com.seldeno.messenger.util.AppInfo;
import com.seldeno.messenger.util.ImageUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.VoiceRecorder;
import com.amsconnectapp.messenger.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ApiRequestCallback;
import unnamed.ServerApi;
import unnamed.SessionManager;

/**
 * The message composer under a conversation and on the new-message screen: the text, an urgent switch,
 * attachments (a photo from the gallery or the camera, a scanned document) and voice messages recorded while
 * the record button is held. Attachments are uploaded as soon as they are added; the send button is enabled
 * when there is something to send and every attachment is uploaded. The message itself is sent by the
 * SendListener.
 *
 * The host forwards its activity results (request 5000) and permission results (request 220) to
 * handleActivityResult and handlePermissionResult.
 */
public class MessageComposer extends LinearLayout {
    private static final String TAG = "MessageComposer";

    /**
     * handleActivityResult and handlePermissionResult ignore results with any other code, so the
     * host can pass all of its results through.
     */
    private static final int REQUEST_ATTACHMENT = 5000;
    private static final int REQUEST_PERMISSION = 220;
    /**
     * An extra in the result intent that marks a scan; when present, its URI is read instead of a
     * picked photo.
     */
    private static final String EXTRA_SCAN_DOCUMENT_URI = "SCAN_DOCUMENT_URI";
    /**
     * finishRecording throws away a recording shorter than this: 800 ms is dropped, 1000 ms is
     * kept.
     */
    private static final long MIN_RECORDING_MILLIS = 1000;

    /**
     * Set before the composer is made: start in compact mode (an external conversation).
     */
    public static boolean compactRequested;

    // the unsent text of each conversation, kept while the app runs
    private static final Map<String, String> drafts = new HashMap<>();

    /**
     * The user chose the camera; the photo (or the camera permission) is still to come.
     */
    public boolean cameraSelected;

    public interface SendListener {
        /**
         * The user asked to send. With withText false only the attachments are to be sent (a voice message sent
         * at once), and the text stays in the composer.
         */
        void onSendRequested(boolean withText);

        /**
         * May the message be sent now (the host has what else it needs, such as recipients)?
         */
        default boolean isSendEnabled() {
            // Without an override the host holds nothing back; the composer's own checks still
            // apply.
            return true;
        }

        /**
         * Is a recorded voice message sent as soon as it is uploaded? Otherwise it waits with the other
         * attachments for the send button.
         */
        default boolean isSendForced() {
            // With the default true, a recorded voice message is sent on its own as soon as its
            // upload finishes.
            return true;
        }
    }

    public interface KeyboardListener {
        void onKeyboardHide();

        void onComposerFocused();
    }

    public interface TouchListener {
        /**
         * The record button is held down.
         */
        void onRecordPressed();

        void onRecordReleased();
    }

    public interface VisibilityListener {
        /**
         * A voice recording started and its panel is showing.
         */
        void onRecordingStarted();
    }

    /**
     * An HCMonitorEditText, so pasting follows the store's copy-paste setting.
     */
    private final HCMonitorEditText input;
    private final FlowLayout attachmentsView;
    private final ViewGroup recordingView;
    private final TextView recordingTime;
    private final ImageButton attachButton;
    private final ImageButton urgentButton;
    private final ImageButton recordButton;
    private final ImageButton sendButton;

    private SendListener sendListener;
    private KeyboardListener keyboardListener;
    private TouchListener touchListener;
    private VisibilityListener visibilityListener;

    /**
     * The composer keeps no attachment list of its own. It reads and changes this thread's pending
     * attachments, which is why attachments are neither added nor counted while it is null.
     */
    private HCThread thread;
    private boolean compactMode;
    /**
     * Set by setSendLocked; while true, the send button stays disabled whatever the content.
     */
    private boolean sendLocked;
    /**
     * Created on the first recording and reused after that.
     */
    private VoiceRecorder recorder;
    // a voice message to send as soon as it is uploaded
    private HCAttachment voiceToSend;

    public MessageComposer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true puts the layout's views inside this LinearLayout, so the findViewById
        // calls below search its own children.
        LayoutInflater.from(context).inflate(R.layout.message_composer, this, true);
        input = findViewById(R.id.composerMessageEditText);
        attachmentsView = findViewById(R.id.composer_attachments);
        recordingView = findViewById(R.id.composer_recording_layout);
        recordingTime = findViewById(R.id.composer_recording_time);
        attachButton = findViewById(R.id.composer_attach_button);
        urgentButton = findViewById(R.id.composer_urgent_button);
        recordButton = findViewById(R.id.composer_record_button);
        sendButton = findViewById(R.id.composer_send_button);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit can change hasContent, so the send button is checked again after each
                // one.
                updateSendButton();
            }
        });
        input.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && keyboardListener != null) {
                    keyboardListener.onComposerFocused();
                }
            }
        });
        attachButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentMenu();
            }
        });
        urgentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                urgentButton.setSelected(!urgentButton.isSelected());
            }
        });
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch listener, rather than a click listener, lets the recording last exactly
                // as long as the press.
                return onRecordTouch(event);
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks upload state and content again instead of relying on the button
                // being enabled; a normal send passes withText true.
                if (sendListener != null && allAttachmentsSaved() && hasContent()) {
                    sendListener.onSendRequested(true);
                }
            }
        });
        // compactRequested is static and read only here, so it has to be set before the composer
        // is constructed; setCompactMode can change the mode later.
        setCompactMode(compactRequested);
    }

    // region Binding

    /**
     * Shows the conversation's pending attachments; with restoreDraft also the text saved for it.
     */
    public void bindThread(HCThread thread, boolean restoreDraft) {
        this.thread = thread;
        // Chips of an earlier thread are removed before the new thread's pending attachments are
        // shown, so rebinding does not stack chips.
        attachmentsView.removeAllViews();
        for (HCAttachment attachment : thread.getPendingAttachments()) {
            addAttachmentView(attachment);
        }
        updateAttachmentsVisibility();
        // Drafts are keyed by thread id, so a thread without an id never gets a draft restored.
        if (restoreDraft && thread.get_id() != null) {
            String draft = drafts.get(thread.get_id());
            if (draft != null) {
                input.setText(draft);
                // The cursor goes to the end of the restored text.
                input.setSelection(draft.length());
            }
        }
        updateSendButton();
    }

    public void setSendListener(SendListener listener) {
        sendListener = listener;
        // The new listener's isSendEnabled now takes part in the check, so the button is
        // recomputed at once.
        updateSendButton();
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    // endregion

    // region State

    /**
     * Compact mode (an external conversation) has no urgent switch and no voice messages.
     */
    public void setCompactMode(boolean compact) {
        compactMode = compact;
        urgentButton.setVisibility(compact ? GONE : VISIBLE);
        if (compact) {
            // A hidden urgent switch is also turned off, so it cannot come back selected when
            // compact mode ends.
            urgentButton.setSelected(false);
        }
        // Compact mode hides the record button, so the attachment buttons are recomputed.
        updateAttachmentButtons();
    }

    /**
     * Locks the send button, or unlocks it and checks again whether the message may be sent.
     */
    public void setSendLocked(boolean locked) {
        sendLocked = locked;
        updateSendButton();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each control follows the composer. The send button goes through updateSendButton, so
        // enabling the composer still leaves it off when nothing may be sent.
        input.setEnabled(enabled);
        attachButton.setEnabled(enabled);
        urgentButton.setEnabled(enabled);
        recordButton.setEnabled(enabled);
        updateSendButton();
    }

    /**
     * Is there text or an attachment?
     */
    public boolean hasContent() {
        // Whitespace counts as no text, so "  " alone gives false. A pending attachment counts
        // even while it is still uploading; allAttachmentsSaved covers upload state.
        return input.getText() != null && input.getText().toString().trim().length() > 0
                || (thread != null && thread.getPendingAttachments().size() > 0);
    }

    /**
     * Are all the attachments uploaded?
     */
    public boolean allAttachmentsSaved() {
        // With no bound thread, or no pending attachments, the answer is true.
        if (thread != null) {
            for (HCAttachment attachment : thread.getPendingAttachments()) {
                if (!attachment.isSaved()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Is the message to be sent as urgent?
     */
    public boolean isUrgent() {
        // Compact mode forces false even if the switch was left selected.
        return !compactMode && urgentButton.isSelected();
    }

    public boolean isRecordingActive() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * After a send: the attachments go, the urgent switch goes off, and with clearText the text goes too.
     */
    public void clearPending(boolean clearText) {
        // The recording and the waiting voice message go first, so nothing left over is sent
        // automatically after this send.
        discardRecording();
        voiceToSend = null;
        if (thread != null) {
            // The list is emptied in place. Upload callbacks still running then find their
            // attachment gone and do nothing.
            thread.getPendingAttachments().clear();
            if (clearText && thread.get_id() != null) {
                // Only a send that clears the text drops the saved draft; with clearText false,
                // both the text and any saved draft stay.
                drafts.remove(thread.get_id());
            }
        }
        attachmentsView.removeAllViews();
        updateAttachmentsVisibility();
        urgentButton.setSelected(false);
        if (clearText) {
            input.setText("");
        }
        updateSendButton();
    }

    /**
     * Keeps the unsent text of the conversation while the screen is away; a recording in progress is dropped.
     */
    public void savePendingState() {
        // The host gets the same onRecordReleased call that lifting the finger would give.
        if (isRecordingActive()) {
            discardRecording();
            if (touchListener != null) {
                touchListener.onRecordReleased();
            }
        }
        if (thread != null && thread.get_id() != null) {
            String text = input.getText() != null ? input.getText().toString() : "";
            // Text is kept exactly as typed, whitespace included; empty text removes the
            // conversation's draft.
            if (text.length() > 0) {
                drafts.put(thread.get_id(), text);
            } else {
                drafts.remove(thread.get_id());
            }
        }
    }

    public void focusInput() {
        input.requestFocus();
    }

    private void updateSendButton() {
        // Every condition must hold: the composer is enabled, not locked, has content, all uploads
        // are done, and the listener, if there is one, agrees.
        boolean enabled = isEnabled() && !sendLocked && hasContent() && allAttachmentsSaved()
                && (sendListener == null || sendListener.isSendEnabled());
        sendButton.setEnabled(enabled);
    }

    private void updateAttachmentsVisibility() {
        // The attachment strip is hidden when it has no chips, so it takes no space.
        attachmentsView.setVisibility(attachmentsView.getChildCount() > 0 ? VISIBLE : GONE);
    }

    // the choices the store allows
    private void updateAttachmentButtons() {
        SessionManager store = SessionManager.getCurrent();
        // Voice is offered outside compact mode unless a current store disables audio attachments;
        // with no store it is allowed.
        boolean voiceAllowed = !compactMode && (store == null || !store.isAudioAttachmentsDisabled());
        recordButton.setVisibility(voiceAllowed ? VISIBLE : GONE);
        // A throwaway menu is built only to count the items the store leaves; with none left, the
        // attach button is hidden.
        attachButton.setVisibility(buildAttachmentMenu().getMenu().size() > 0 ? VISIBLE : GONE);
    }

    // endregion

    // region Attachments

    private PopupMenu buildAttachmentMenu() {
        PopupMenu popup = new PopupMenu(getContext(), attachButton);
        popup.inflate(R.menu.composer_attachment_menu);
        Menu menu = popup.getMenu();
        SessionManager store = SessionManager.getCurrent();
        // Each item is removed when the current store disables it, and the camera also goes when
        // the device has none. With no store, only the camera check applies.
        if (store != null && store.isCameraRollDisabled()) {
            menu.removeItem(R.id.composer_menu_gallery);
        }
        if ((store != null && store.isCameraDisabled()) || !PhotoPickerActivity.hasCamera(getContext())) {
            menu.removeItem(R.id.composer_menu_camera);
        }
        if (store != null && store.isOtherAttachmentsDisabled()) {
            menu.removeItem(R.id.composer_menu_scan);
        }
        return popup;
    }

    private void showAttachmentMenu() {
        // The host is asked to hide the keyboard before the menu opens.
        if (keyboardListener != null) {
            keyboardListener.onKeyboardHide();
        }
        PopupMenu popup = buildAttachmentMenu();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                Activity activity = getActivity();
                // Without an activity in the context chain no picker can be started, so the click
                // is reported as unhandled.
                if (activity == null) {
                    return false;
                }
                int id = item.getItemId();
                if (id == R.id.composer_menu_gallery) {
                    // Cleared for the gallery and the scanner, so the result is not named as a
                    // camera photo.
                    cameraSelected = false;
                    activity.startActivityForResult(PhotoPickerActivity.createGalleryIntent(activity), REQUEST_ATTACHMENT);
                } else if (id == R.id.composer_menu_camera) {
                    // Set before the permission check, so a granted permission result later knows
                    // to open the camera.
                    cameraSelected = true;
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        startCamera(activity);
                    } else {
                        // Without the permission, the camera opens from handlePermissionResult
                        // once the host passes the result on.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
                    }
                } else if (id == R.id.composer_menu_scan) {
                    cameraSelected = false;
                    activity.startActivityForResult(new Intent(activity, ScannerActivity.class), REQUEST_ATTACHMENT);
                } else {
                    return false;
                }
                return true;
            }
        });
        popup.show();
    }

    private void startCamera(Activity activity) {
        activity.startActivityForResult(PhotoPickerActivity.createCameraIntent(activity), REQUEST_ATTACHMENT);
    }

    /**
     * A photo or a scan came back: it becomes an attachment.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_ATTACHMENT) {
            return;
        }
        // The flag is read and reset at once, so a camera choice that got no answer cannot mark a
        // later gallery pick.
        boolean fromCamera = cameraSelected;
        cameraSelected = false;
        // A cancel is silent; any other failure, or an OK result without data, shows the error
        // toast.
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (resultCode != Activity.RESULT_CANCELED) {
                Toast.makeText(getContext(), R.string.photo_picker_error, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // One timestamp in milliseconds names the file, as in photo_<millis>.jpg.
        String stamp = String.valueOf(System.currentTimeMillis());
        String scanUri = data.getStringExtra(EXTRA_SCAN_DOCUMENT_URI);
        // A scan URI takes priority; otherwise the result is treated as a picked photo.
        if (scanUri != null) {
            addScan(Uri.parse(scanUri), stamp);
            return;
        }
        Bitmap photo = PhotoPickerActivity.loadPickedPhoto(data);
        if (photo == null) {
            Toast.makeText(getContext(), R.string.photo_picker_error, Toast.LENGTH_SHORT).show();
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The photo is re-encoded as JPEG at quality 90 whatever its source format, and named
        // camera_ or photo_ according to the flag read above.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        String name = (fromCamera ? "camera_" : "photo_") + stamp + ".jpg";
        addAttachment(new HCAttachment(name, "image/jpeg", out.toByteArray(), null));
    }

    private void addScan(Uri uri, String stamp) {
        byte[] data;
        // openInputStream can return null, which is turned into an IOException so it shares the
        // error path with read failures and with a lost URI permission (SecurityException).
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("no data for " + uri);
            }
            data = AppInfo.readBytes(in);
        } catch (IOException | SecurityException e) {
            LogHelper.logError(TAG, "cannot read the scan", e);
            Toast.makeText(getContext(), R.string.photo_picker_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // The extension comes from the URI text, lowercased. Example: .../page.PNG gives png and
        // image/png, so the file is named scan_<millis>.png. A missing or unknown extension falls
        // back to jpg and image/jpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null || extension.isEmpty()) {
            extension = "jpg";
            mimeType = "image/jpeg";
        }
        addAttachment(new HCAttachment("scan_" + stamp + "." + extension, mimeType, data, null));
        // the scanner's files are not needed once read
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(uri.getPath()).delete();
        }
    }

    /**
     * The camera permission (for a chosen camera) or the microphone permission came back.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        // Walks both arrays up to the length of the shorter one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // The camera answer counts only while a camera choice is pending. A grant with an
            // activity available opens the camera; anything else drops the choice.
            if (Manifest.permission.CAMERA.equals(permissions[i]) && cameraSelected) {
                Activity activity = getActivity();
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && activity != null) {
                    startCamera(activity);
                } else {
                    cameraSelected = false;
                }
            } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                    && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Only a refusal is reported. A granted microphone permission starts nothing, so
                // the user has to press the record button again.
                Toast.makeText(getContext(), R.string.composer_record_permission_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    // adds the attachment to the conversation's pending ones and uploads it
    private void addAttachment(final HCAttachment attachment) {
        // With no bound thread, the attachment is dropped without notice.
        if (thread == null) {
            return;
        }
        // The attachment joins the pending list and gets its chip before uploading, so the chip
        // shows progress and the send button stays disabled until the upload ends.
        thread.getPendingAttachments().add(attachment);
        final View view = addAttachmentView(attachment);
        updateAttachmentsVisibility();
        updateSendButton();
        ServerApi.getInstance().uploadAttachment(getContext(), attachment, new ApiRequestCallback() {
            @Override
            public void apiRequestSucceeded(Object result) {
                // The answer is ignored when the attachment has since been removed, whether by its
                // remove button, by clearPending or by binding another thread.
                if (thread == null || !thread.getPendingAttachments().contains(attachment)) {
                    return;
                }
                // A success that leaves the attachment unsaved is handled as a failure, which
                // removes it.
                if (!attachment.isSaved()) {
                    apiRequestFailed(null);
                    return;
                }
                view.findViewById(R.id.composer_attachment_progress).setVisibility(GONE);
                updateSendButton();
                // Only the waiting voice message triggers a send, with withText false so the typed
                // text stays. If another attachment is still uploading, the voice message is left
                // for the send button.
                if (attachment == voiceToSend) {
                    voiceToSend = null;
                    if (sendListener != null && allAttachmentsSaved()) {
                        sendListener.onSendRequested(false);
                    }
                }
            }

            @Override
            public void apiRequestFailed(Exception error) {
                LogHelper.logError(TAG, "attachment upload failed", error);
                if (attachment == voiceToSend) {
                    voiceToSend = null;
                }
                // remove returns false when the attachment was already taken away, so a removed
                // attachment gets no toast and no second view removal.
                if (thread != null && thread.getPendingAttachments().remove(attachment)) {
                    attachmentsView.removeView(view);
                    updateAttachmentsVisibility();
                    updateSendButton();
                    Toast.makeText(getContext(), R.string.composer_attachment_upload_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private View addAttachmentView(final HCAttachment attachment) {
        // Inflated with the strip as parent for its layout params, then appended as the last chip.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.composer_attachment_item, attachmentsView, false);
        ImageView image = view.findViewById(R.id.composer_attachment_image);
        // Images get a decoded thumbnail; other types, or image data that cannot be decoded, get
        // the attachment's icon.
        Bitmap thumbnail = attachment.isImage() ? makeThumbnail(attachment.getAttachmentData()) : null;
        if (thumbnail != null) {
            image.setImageBitmap(thumbnail);
        } else {
            image.setImageResource(attachment.getIcon());
        }
        ProgressBar progress = view.findViewById(R.id.composer_attachment_progress);
        // Attachments that are already uploaded, as when bindThread shows a thread's pending list
        // again, get no spinner.
        progress.setVisibility(attachment.isSaved() ? GONE : VISIBLE);
        view.findViewById(R.id.composer_attachment_remove).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the waiting voice message cancels its automatic send. The upload itself
                // goes on, and its answer is then ignored because the attachment is no longer
                // pending.
                if (attachment == voiceToSend) {
                    voiceToSend = null;
                }
                if (thread != null) {
                    thread.getPendingAttachments().remove(attachment);
                }
                attachmentsView.removeView(view);
                updateAttachmentsVisibility();
                updateSendButton();
            }
        });
        attachmentsView.addView(view);
        return view;
    }

    private Bitmap makeThumbnail(byte[] data) {
        if (data == null) {
            return null;
        }
        int size = HCAttachment.THREAD_ATTACHMENT_MAX_SIZE_PX;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, so no pixels are allocated just to measure.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Data that does not decode as an image yields no size, and so no thumbnail.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // ImageUtils picks the sample size for a THREAD_ATTACHMENT_MAX_SIZE_PX square. A value
        // above 1 makes the second decode skip pixels and return a smaller bitmap.
        options.inSampleSize = ImageUtils.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    // endregion

    // region Voice

    private boolean onRecordTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false while the composer is disabled means the rest of this gesture's
                // events do not come to the button.
                if (!isEnabled()) {
                    return false;
                }
                if (touchListener != null) {
                    touchListener.onRecordPressed();
                }
                startRecording();
                return true;
            // Lifting the finger keeps the recording if it is long enough; a cancelled gesture
            // always throws it away.
            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onRecordReleased();
                }
                finishRecording();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) {
                    touchListener.onRecordReleased();
                }
                discardRecording();
                return true;
            default:
                // Moves and other actions are consumed, so the gesture stays with the record
                // button.
                return true;
        }
    }

    private void startRecording() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Without the microphone permission, this press only asks for it; no recording starts even
        // after it is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION);
            return;
        }
        if (recorder == null) {
            recorder = new VoiceRecorder(getContext());
        }
        boolean started = recorder.startRecording(new Runnable() {
            @Override
            public void run() {
                // Elapsed milliseconds are shown as minutes and seconds: 75000 ms is 75 s, shown
                // with 1 and 15.
                long seconds = recorder.getElapsedTime() / 1000;
                recordingTime.setText(getContext().getString(R.string.composer_elapsed_time, seconds / 60, seconds % 60));
            }
        });
        // When the recorder cannot start, the recording panel is never shown.
        if (!started) {
            Toast.makeText(getContext(), R.string.composer_record_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The time shows zero until the first tick.
        recordingTime.setText(getContext().getString(R.string.composer_elapsed_time, 0L, 0L));
        recordingView.setVisibility(VISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onRecordingStarted();
        }
    }

    // a recording long enough becomes a voice attachment
    private void finishRecording() {
        // Nothing happens when the press never started a recording, as when the permission was
        // missing.
        if (!isRecordingActive()) {
            return;
        }
        // The length is read before stopping the recorder.
        long elapsed = recorder.getElapsedTime();
        recorder.stopRecording();
        recordingView.setVisibility(GONE);
        File file = recorder.getOutputFile();
        // A recording that is too short, or has no output file, is thrown away with a toast; 999
        // ms counts as too short.
        if (elapsed < MIN_RECORDING_MILLIS || file == null) {
            recorder.discard();
            Toast.makeText(getContext(), R.string.composer_recording_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = AppInfo.readBytes(in);
        } catch (IOException e) {
            LogHelper.logError(TAG, "cannot read the recording", e);
            recorder.discard();
            Toast.makeText(getContext(), R.string.composer_record_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The bytes are now in memory, so the recorder's file is discarded.
        recorder.discard();
        JSONObject metadata = new JSONObject();
        try {
            // The duration is stored in whole seconds, rounded: 2600 ms becomes 3 and 1400 ms
            // becomes 1.
            metadata.put("duration", Math.round(elapsed / 1000.0));
        } catch (JSONException e) {
            LogHelper.logError(TAG, "cannot note the duration", e);
        }
        HCAttachment voice = new HCAttachment("voice_message_" + System.currentTimeMillis() + ".m4a", "audio/mp4", data, metadata);
        // voiceToSend is set before addAttachment starts the upload, so the upload's callback can
        // recognise the voice message.
        if (sendListener != null && sendListener.isSendForced()) {
            voiceToSend = voice;
        }
        addAttachment(voice);
    }

    private void discardRecording() {
        // Also works when nothing was ever recorded.
        if (recorder != null) {
            recorder.discard();
        }
        recordingView.setVisibility(GONE);
    }

    // endregion

    private Activity getActivity() {
        // Unwraps ContextWrapper layers, such as a themed wrapper, until an Activity is found; a
        // context chain without one gives null.
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
