/*
 * Lets the user edit a list of recipient IDs. The IDs arrive in an intent extra,
 * GroupRecipientsFragment shows and edits them, and the save menu item turns the fragment's
 * recipients back into IDs. The same extra key carries the list in and out, so getRecipientIds
 * reads both the starting Intent and the result. A save with no recipients is refused with a
 * toast, and a successful save returns RESULT_OK with the new list.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.seldeno.messenger.data.models.HCRecipient;
import com.seldeno.messenger.fragments.GroupRecipientsFragment;
import com.seldeno.messenger.fragments.RecipientPickerFragment;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.SessionManager;

/**
 * Activity to edit a list of recipients.
 */
public class GroupRecipientsActivity extends BaseActivity {
    /* ************************************************************************************ */
    /**
     * @param intent An Intent holding a recipient ID list
     * @return the recipient IDs stored in the Intent
     */
    public static ArrayList<String> getRecipientIds(final Intent intent) {
        // Returns null when the extra is absent, which onCreate treats as a reason to finish.
        return intent.getStringArrayListExtra("com.seldeno.messenger.edit.recipient.ids");
    }

    /**
     * @param recipientIDs A List to bundle up into an Intent
     */
    public static Intent createIntent(final Context context, final ArrayList<String> recipientIDs) {
        final Intent intent = new Intent(context, GroupRecipientsActivity.class);
        intent.putStringArrayListExtra("com.seldeno.messenger.edit.recipient.ids", recipientIDs);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug("GroupRecipientsActivity", "onCreate: %s", this);

        if (isFinishing()) {
            return;
        }

        if (SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.group_recipients);

        setupToolbar(R.string.title_thread_edit, true);

        ArrayList<String> recipientIds = getRecipientIds(getIntent());

        // A missing list ends the activity before any fragment is shown.
        if (recipientIds == null) {
            LogHelper.logEncoded("GroupRecipientsActivity", "started with no recipients");
            finish();
            return;
        }

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation to avoid two copies.
        if (savedInstanceState == null) {
            showFragment(GroupRecipientsFragment.newInstance(recipientIds));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.thread_edit, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_save) {
            saveRecipients();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Save recipient list before finishing
     */
    private void saveRecipients() {
        RecipientPickerFragment groupRecipientsFragment = findFragment(
                GroupRecipientsFragment.class);

        // If the fragment cannot be found no result is set, and the caller receives
        // RESULT_CANCELED when the activity finishes.
        if (groupRecipientsFragment != null) {
            List<HCRecipient> recipients = groupRecipientsFragment.getRecipients();

            if (recipients.size() == 0) {
                // Don't allow zero recipients.
                final Toast toast = Toast.makeText(GroupRecipientsActivity.this,
                        R.string.edit_thread_no_recipients_message, Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Returning here keeps the activity open so recipients can still be added.
                return;
            }

            ArrayList<String> recipientIDList = new ArrayList<>();

            // Each recipient is reduced to its ID, in the order the fragment returns them.
            for (HCRecipient recipient : recipients) {
                recipientIDList.add(recipient.getID());
            }

            final Intent intent = new Intent();
            intent.putStringArrayListExtra("com.seldeno.messenger.edit.recipient.ids", recipientIDList);
            setResult(RESULT_OK, intent);
        }

        finish();
    }
}
