/*
 * Shows the attachments of one message in a swipeable pager, or only the tapped attachment when
 * any attachment in the message can't be displayed. onCreate looks up the message and attachment
 * by the IDs passed in the intent, using the current session. It then sets allViewable and
 * attaches an adapter that builds each page's fragment through createFragment. Finally it opens
 * the pager on the saved or tapped position. An attachment type with no viewer shows an error
 * dialog, and the dialog's OK button closes this activity.
 */
package com.seldeno.messenger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.seldeno.messenger.data.models.HCAttachment;
import com.seldeno.messenger.data.models.HCMessage;
import com.seldeno.messenger.fragments.AttachmentFragment;
import com.seldeno.messenger.fragments.AttachmentImageFragment;
import com.seldeno.messenger.fragments.AttachmentPdfFragment;
import com.seldeno.messenger.fragments.TextViewerFragment;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.Iterator;

import unnamed.SessionManager;

public class AttachmentViewerActivity extends BaseActivity implements AttachmentFragment.Listener{

    /**
     * The message travels in the fragment arguments, so the dialog can be rebuilt with its text
     * after recreation.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        static ErrorDialogFragment newInstance(String message) {
            ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            errorDialogFragment.setArguments(bundle);
            return errorDialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            Bundle arguments = requireArguments();
            // Without a "message" argument the dialog shows only its title and the OK button.
            if(arguments.containsKey("message")) {
                CharSequence message = arguments.getString("message");
                builder.setMessage(message);
            }
            builder.setTitle(R.string.attachment_error_dialog_title).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Activity activity = ErrorDialogFragment.this.getActivity();
                    // When any other activity hosts the dialog, OK only dismisses it.
                    if (activity instanceof AttachmentViewerActivity) {
                       activity.finish();
                    }
                }
            });
            return builder.create();
        }
    }

    /**
     * Page count and page contents both depend on allViewable, so that flag must be set before
     * this adapter is attached.
     */
    private class AttachmentPagerAdapter extends FragmentStatePagerAdapter {
        AttachmentPagerAdapter(FragmentManager fragmentManager) {
            // Only the visible page's fragment is resumed, and neighbouring pages stay at the
            // started state.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // A position indexes the message's attachment list directly, so pages follow the list
            // order.
            if (AttachmentViewerActivity.this.allViewable) {
                return AttachmentViewerActivity.this.createFragment(AttachmentViewerActivity.this.message.getAttachments().get(position));
            }
            return AttachmentViewerActivity.this.createFragment(AttachmentViewerActivity.this.attachment);
        }

        @Override
        public int getCount() {
            // Example: three attachments that are all viewable give three pages, while one
            // non-viewable attachment among them gives a single page.
            return AttachmentViewerActivity.this.allViewable ? AttachmentViewerActivity.this.message.getAttachments().size() : 1;
        }
    }

    private static final String EXTRA_INPUT_ATTACHMENT_ID = "EXTRA_INPUT_ATTACHMENT_ID";
    private static final String EXTRA_INPUT_MESSAGE_ID = "EXTRA_INPUT_MESSAGE_ID";
    private static final String SAVED_CURRENT_ITEM = "SAVED_CURRENT_ITEM";
    private boolean allViewable;
    private HCAttachment attachment;
    private HCMessage message;
    private ViewPager pager;

    /**
     * Only IDs are passed, and onCreate finishes at once when the message is not in the session's
     * messagesById map.
     */
    public static Intent createIntent(Context context, HCMessage messageVar, HCAttachment attachmentVar) {
        Intent intent = new Intent(context, AttachmentViewerActivity.class);
        intent.putExtra(EXTRA_INPUT_MESSAGE_ID, messageVar.get_id());
        intent.putExtra(EXTRA_INPUT_ATTACHMENT_ID, attachmentVar.get_id());
        return intent;
    }

    /**
     * Puts the attachment's name into the unhandled-attachment string as its single format
     * argument.
     */
    public static ErrorDialogFragment createUnhandledDialog(Context context, HCAttachment attachmentVar) {
        return ErrorDialogFragment.newInstance(String.format(context.getString(R.string.attachment_error_dialog_message_unhandled), new Object[]{attachmentVar.getName()}));
    }

    /**
     * Types are tested as image, then text, then PDF, so an attachment reporting several types
     * gets the first match.
     */
    private Fragment createFragment(HCAttachment attachmentVar) {
        if (attachmentVar.isImage()) {
            return AttachmentImageFragment.newInstance(attachmentVar);
        }
        if (attachmentVar.isText()) {
            return TextViewerFragment.newInstance(attachmentVar);
        }
        if (attachmentVar.isPdf()) {
            return AttachmentPdfFragment.newInstance(attachmentVar);
        }
        // Unknown types open the generic error dialog but still return an empty fragment, so the
        // pager has a page to show.
        onViewerClosed();
        return new AttachmentFragment();
    }

    /**
     * Tests the same three types as createFragment, and the two must agree for paging to avoid
     * error pages.
     */
    public static boolean isViewable(HCAttachment attachmentVar) {
        return attachmentVar.isImage() || attachmentVar.isText() || attachmentVar.isPdf();
    }

    @Override
    public void onViewerClosed() {
        ErrorDialogFragment.newInstance(getString(R.string.attachment_error_dialog_message_generic)).show(getSupportFragmentManager(), "attachment-error-dialog");
    }

    @Override
    public HCMessage getMessage() {
        return this.message;
    }

    @Override
    public void onCreate(Bundle bundle) {
        int currentItem;
        super.onCreate(bundle);
        LogHelper.logDebug("AttachmentViewerActivity", "onCreate: %s", this);
        // Nothing is set up if the activity is already finishing once super.onCreate returns.
        if (!isFinishing()) {
            // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
            if (SessionManager.getCurrent().isScreenshotDisabled()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            setContentView(R.layout.attachment_view);
            Intent intent = getIntent();
            String messageId = intent.getStringExtra(EXTRA_INPUT_MESSAGE_ID);
            String attachmentId = intent.getStringExtra(EXTRA_INPUT_ATTACHMENT_ID);
            this.message = SessionManager.requireCurrent().getMessagesById().get(messageId);
            if (this.message == null) {
                LogHelper.logError("AttachmentViewerActivity", "AttachmentViewerActivity started with invalid message_id " + messageId, null);
                finish();
                return;
            }
            this.attachment = this.message.getAttachment(attachmentId);
            if (this.attachment == null) {
                LogHelper.logError("AttachmentViewerActivity", "AttachmentViewerActivity started with invalid attachment_id " + attachmentId, null);
                finish();
                return;
            }
            // Page through all attachments only if every one of them can be shown
            this.allViewable = true;
            // The loop stops at the first attachment that isn't viewable, and an empty list leaves
            // allViewable true.
            Iterator<HCAttachment> it = this.message.getAttachments().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (!isViewable(it.next())) {
                    this.allViewable = false;
                    break;
                }
            }
            AttachmentPagerAdapter attachmentPagerAdapter = new AttachmentPagerAdapter(getSupportFragmentManager());
            this.pager = findViewById(R.id.attachment_view_pager);
            this.pager.setAdapter(attachmentPagerAdapter);
            // A result of -1 means the attachment object is not in the list, so there is no page
            // to open.
            int attachmentIndex = this.message.getAttachments().indexOf(this.attachment);
            if (attachmentIndex == -1) {
                LogHelper.logError("AttachmentViewerActivity", "AttachmentViewerActivity couldn't find attachment index  " + attachmentId, null);
                finish();
                return;
            }
            // A restored position falls back to the attachment's index when the key is missing;
            // for example, a user who swiped to page 2 before rotating returns to page 2.
            if (bundle != null) {
                currentItem = bundle.getInt(SAVED_CURRENT_ITEM, attachmentIndex);
            } else {
                currentItem = attachmentIndex;
            }
            // In single-page mode ViewPager clamps a larger index to the last page, so page 0 is
            // shown. Passing false makes the pager jump straight there without scrolling.
            this.pager.setCurrentItem(currentItem, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ViewPager viewPager = this.pager;
        // The pager is null when onCreate returned early, so no position is saved.
        if (viewPager != null) {
            bundle.putInt(SAVED_CURRENT_ITEM, viewPager.getCurrentItem());
        }
    }

}
