/*
 * Edits or creates a recipient group. A group ID in the intent selects edit mode, and the group is
 * then read from the session manager; otherwise a blank group is made. Recipient IDs live in
 * GroupEditViewModel so edits survive recreation. The tile grid is rebuilt from that list, and
 * tiles are removed through a context menu. The trailing edit tile hands the list to
 * GroupRecipientsActivity and takes the returned list back in onActivityResult. Saving validates
 * locally, then asks ServerApi to create or update, while deletion goes through a confirmation
 * dialog fragment. Both finish with RESULT_OK on success, and the back button asks before
 * discarding changes.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.gridlayout.widget.GridLayout;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.ui.ConfirmDialogFragment;
import com.seldeno.messenger.util.AvatarLoader;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.ServerApi;

/**
 * Activity to edit a {@link HCRecipientGroup}.
 */
public class GroupEditActivity extends BaseActivity {
    /* Fields */
    private HCRecipientGroup group;
    /**
     * Fixed in onCreate by whether a group was found for the intent's ID. It chooses update versus
     * create in saveGroup, and decides whether existing values are filled in and whether the
     * delete button is shown.
     */
    private boolean isEditMode;
    private EditText nameEditText;
    private TextView recipientCountText;
    private GridLayout recipientGrid;
    private SwitchCompat visibilitySwitch;
    private GroupEditViewModel viewModel;
    /**
     * The recipient tile whose context menu is open. It is set in onCreateContextMenu and
     * consumed, then cleared, by onContextItemSelected; its tag holds the profile ID.
     */
    private LinearLayout selectedItemLayout;


    // Send request to delete group
    private void deleteGroup() {
        // The progress indicator stays up until one of the callbacks hides it. Success returns
        // RESULT_OK to the caller and closes the screen, while failure leaves it open with a
        // toast.
        showProgress(R.string.group_edit_delete_progress_message);
        ServerApi.getInstance().deleteRecipientGroup(this, group.get_id(),
                new ApiRequestCallback() {
                    @Override
                    public void apiRequestFailed(final Exception e) {
                        hideProgress();
                        showToast(R.string.group_edit_deleting_error);
                    }

                    @Override
                    public void apiRequestSucceeded(final Object result) {
                        hideProgress();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

    // Add self to recipients list (e.g. if owner wants to be included)
    private void addSelfToRecipients() {
        // Reached from BeIncludedDialog's positive button. The contains check keeps the owner's ID
        // from being added twice, and the grid is rebuilt only when the list actually changed.
        final String selfId = viewModel.manager.getProfileId();

        if (!viewModel.recipientIds.contains(selfId)) {
            viewModel.recipientIds.add(selfId);
            populateRecipientGrid();
        }
    }

    // Save group to server (if data is valid)
    private void saveGroup() {
        // Checks run in order and only the first failure is reported: empty name, then empty
        // recipient list, then a name already used by another group the session manager knows.
        // Zero means no error, since Android resource IDs are never zero.
        int errorId = 0;
        final String name = nameEditText.getText().toString();

        if (name.length() == 0) {
            errorId = R.string.group_edit_empty_name_message;
        } else if (viewModel.recipientIds.size() == 0) {
            errorId = R.string.edit_thread_no_recipients_message;
        } else {
            HCBase sameName = viewModel.manager.getRecipientGroupByName(name);

            // The equals check lets a group being edited keep its own name, while any other group
            // holding that name blocks the save.
            if ((sameName != null) && (!sameName.equals(group))) {
                errorId = R.string.group_edit_duplicate_name_message;
            }
        }

        if (errorId != 0) {
            showToast(errorId);
        } else {
            showProgress(R.string.progress_dialog_save_message);

            // The switch state is sent with the name and the recipient list on both the update and
            // the create path.
            final boolean isVisible = visibilitySwitch.isChecked();

            if (isEditMode) {
                ServerApi.getInstance().updateGroup(this, group.get_id(), name,
                        viewModel.recipientIds, isVisible, new ApiRequestCallback() {
                            @Override
                            public void apiRequestFailed(final Exception e) {
                                hideProgress();
                                showToast(R.string.group_edit_saving_error);
                            }

                            @Override
                            public void apiRequestSucceeded(final Object result) {
                                hideProgress();
                                // A successful request can still fail to save. A null result is an
                                // error, a String result is shown to the user as the message text,
                                // and any other object counts as saved.
                                if (result == null) {
                                    showToast(R.string.group_edit_saving_error);
                                } else if (result instanceof String) {
                                    final String duplicateName = (String) result;
                                    final Toast toast = Toast.makeText(GroupEditActivity.this,
                                            duplicateName, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } else {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                });
            } else {
                ServerApi.getInstance().createGroup(this, name,
                        viewModel.recipientIds, isVisible, new ApiRequestCallback() {
                            @Override
                            public void apiRequestFailed(final Exception e) {
                                hideProgress();
                                showToast(R.string.group_edit_saving_error);
                            }

                            @Override
                            public void apiRequestSucceeded(final Object result) {
                                hideProgress();
                                // Same result handling as the update path: null is an error, a
                                // String is shown as-is, and anything else closes the screen with
                                // RESULT_OK.
                                if (result == null) {
                                    showToast(R.string.group_edit_saving_error);
                                } else if (result instanceof String) {
                                    final String duplicateName = (String) result;
                                    final Toast toast = Toast.makeText(GroupEditActivity.this,
                                            duplicateName, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                } else {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        });
            }
        }
    }

    // Show dialog asking owner if they want to be included in the recipients list
    private void showIncludeSelfDialog() {
        // The dialog is offered only when the owner is not already a recipient. Yes runs
        // addSelfToRecipients through BeIncludedDialog, and no leaves the list unchanged; the
        // keyboard is hidden while the dialog shows.
        final String selfId = viewModel.manager.getProfileId();

        if (!viewModel.recipientIds.contains(selfId)) {
            final BeIncludedDialog dialogFragment = new BeIncludedDialog();

            dialogFragment.setMessage(getString(R.string.group_edit_be_included_message));
            dialogFragment.setPositiveText(getString(R.string.yes));
            dialogFragment.setNegativeText(getString(R.string.no));
            dialogFragment.show(getSupportFragmentManager(), "dialog");
            hideKeyboard();
        }
    }

    // Show Toast message
    private void showToast(final int messageId) {
        // Centered short toast from a string resource, used for the validation and request errors
        // in this activity.
        final Toast toast = Toast.makeText(GroupEditActivity.this, messageId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // Update recipient count
    private void updateRecipientCount() {
        // Counts IDs in the list, not the tiles shown, so IDs with no known profile still count.
        // Three IDs with one unknown give two tiles and a count of 3.
        String countLabel = String.format(getString(R.string.thread_manage_recipients_count),
                viewModel.recipientIds.size());
        recipientCountText.setText(countLabel);
    }

    // Populate recipient grid
    private void populateRecipientGrid() {
        final LayoutInflater inflater = LayoutInflater.from(this);

        // Clearing first lets this run after every list change without duplicating tiles.
        recipientGrid.removeAllViews();

        for (final String profileId : viewModel.recipientIds) {
            final HCProfile profile = viewModel.manager.findProfile(profileId);

            // IDs the session manager cannot resolve get no tile.
            if (profile != null) {
                final LinearLayout layout = (LinearLayout) inflater.
                        inflate(R.layout.thread_manage_item, recipientGrid, false);
                final ImageView avatarView = (ImageView) layout.
                        findViewById(R.id.threadMenuItemImageView);
                final TextView textView = (TextView) layout.
                        findViewById(R.id.threadMenuItemTextView);

                // The context menu (for removing the recipient) is attached to the whole item.
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = ProfileActivity.createTokenProfileIntent(
                                GroupEditActivity.this, profile.get_id(), null, null);
                        startActivity(intent);
                    }
                });

                // Only recipient tiles are registered, so the trailing edit tile never opens the
                // remove menu.
                registerForContextMenu(layout);
                // The tag carries the profile ID that onContextItemSelected removes from the list.
                layout.setTag(profileId);

                AvatarLoader.loadProfileAvatar(this, avatarView, profile);
                textView.setText(profile.getFullName());

                recipientGrid.addView(layout);
            }
        }

        // The edit tile is always added last, after every recipient tile.
        final LinearLayout layout = (LinearLayout) inflater.
                inflate(R.layout.thread_manage_edit_item, recipientGrid, false);

        recipientGrid.addView(layout);

        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent intent = GroupRecipientsActivity.createIntent(GroupEditActivity.this,
                        viewModel.recipientIds);
                // Request code 100 is the one onActivityResult checks before taking the returned
                // list.
                startActivityForResult(intent, 100);
            }
        });

        updateRecipientCount();

        // Resize child views so they fit screen.
        recipientGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.
                OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Runs after the next layout pass, once the grid has a width. A 1080-pixel grid
                // with 4 columns gives every child, the edit tile included, a width of 270 pixels.
                final int columnCount = recipientGrid.getColumnCount();
                final int childWidth = recipientGrid.getWidth() / columnCount;

                for (int ii = 0; ii < recipientGrid.getChildCount(); ++ii) {
                    LinearLayout layout = (LinearLayout) recipientGrid.getChildAt(ii);
                    ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();

                    layoutParams.width = childWidth;
                    layout.setLayoutParams(layoutParams);
                }

                // Removing the listener makes the resize run once per rebuild rather than after
                // every later layout.
                recipientGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // Replace the recipients with the list returned by GroupRecipientsActivity.
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled results or a missing Intent leave the current list untouched.
        if (requestCode == 100 && resultCode == RESULT_OK &&
                data != null) {

            // The list is cleared before the result is read, so a result Intent without the ID
            // extra leaves the group with no recipients.
            viewModel.recipientIds.clear();

            ArrayList<String> editedList = GroupRecipientsActivity.getRecipientIds(data);

            if (editedList != null) {
                viewModel.recipientIds.addAll(editedList);
            }

            populateRecipientGrid();
        }
    }

    @Override
    public void onBackPressed() {
        // With no changes the back press goes straight through; otherwise a dialog asks before
        // leaving.
        if (hasUnsavedChanges()) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setMessage(getResources().
                    getString(R.string.group_edit_dialog_discard_new_message));

            dialogBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    hideKeyboard();
                    // Calls the superclass directly, because calling this class's onBackPressed
                    // would check the unsaved changes again and reopen the dialog.
                    GroupEditActivity.super.onBackPressed();
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });

            dialogBuilder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the delete confirmation. The deletion itself runs only from DeleteGroupDialog's
     * positive button, and the delete button is hidden in create mode.
     */
    public void onClickDeleteGroup(final View view) {
        final DeleteGroupDialog dialogFragment = new DeleteGroupDialog();

        dialogFragment.setTitle(getString(R.string.group_edit_delete_label));
        dialogFragment.setMessage(getString(R.string.group_edit_delete_message));
        dialogFragment.setPositiveText(getString(R.string.delete_button));
        dialogFragment.show(getSupportFragmentManager(), "dialog");
        hideKeyboard();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
        case R.id.group_edit_item_delete:
            // The null check skips removal when onCreateContextMenu recorded no tile.
            if (selectedItemLayout != null) {
                final String profileId = (String) selectedItemLayout.getTag();

                // Removes the tile in place instead of rebuilding the grid, then refreshes the
                // count. ArrayList.remove(Object) drops only the first matching ID.
                viewModel.recipientIds.remove(profileId);
                recipientGrid.removeView(selectedItemLayout);
                updateRecipientCount();
                selectedItemLayout = null;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug("GroupEditActivity", "onCreate: %s", this);

        // Stops setup if the activity is already finishing after super.onCreate.
        if (isFinishing()) {
            return;
        }

        // The view model outlives recreation, so recipient edits made before a rotation are kept.
        viewModel = new ViewModelProvider(this).get(GroupEditViewModel.class);

        // If editing an existing group, try to obtain it.
        Intent intent = getIntent();

        if ((intent != null) && intent.hasExtra("com.seldeno.messenger.group.edit.id")) {
            final String groupId = intent.getStringExtra("com.seldeno.messenger.group.edit.id");

            // An ID extra that is present but null falls through to create mode, while an ID the
            // session manager does not know ends the activity.
            if (groupId != null) {
                group = viewModel.manager.getRecipientGroup(groupId);

                if (group == null) {
                    LogHelper.logEncoded("GroupEditActivity",
                            "GroupEditActivity started with no group!");
                    finish();
                    return;
                }
            }
        }

        // Computed before a blank group is assigned below. Otherwise the new group object created
        // in create mode would switch on edit mode.
        isEditMode = (group != null);

        // FLAG_SECURE blocks screenshots and hides the window content in recent-apps previews when
        // the session requires it.
        if (SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.group_edit);

        if (isEditMode) {
            // Filled only while still null, so a list restored from the view model after
            // recreation is not overwritten by the group's stored recipients.
            if (viewModel.recipientIds == null) {
                viewModel.recipientIds = group.getRecipientIDs();
            }

            setupToolbar(group.getName(), true);
        } else {
            group = new HCRecipientGroup();

            if (viewModel.recipientIds == null) {
                viewModel.recipientIds = new ArrayList<>();
            }

            setupToolbar(R.string.title_add_group, true);
        }
        nameEditText = (EditText) findViewById(R.id.group_edit_name_edit_text);
        recipientCountText = (TextView) findViewById(R.id.group_edit_recipient_count);
        recipientGrid = (GridLayout) findViewById(R.id.group_edit_recipient_grid);
        visibilitySwitch = (SwitchCompat) findViewById(R.id.group_edit_visibility_switch);

        if (isEditMode) {
            nameEditText.setText(group.getName());
            // Places the cursor after the existing name.
            nameEditText.setSelection(nameEditText.getText().length());
            visibilitySwitch.setChecked(group.isVisibleToRecipients());
        } else {
            // Delayed by 100 ms so focus and the soft keyboard are requested once the view is
            // ready. showSoftInput runs only if the field actually took focus.
            nameEditText.postDelayed(new Runnable() {
                public void run() {
                    if (nameEditText.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);

                        if (imm != null) {
                            imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                }
            }, 100);

            visibilitySwitch.setChecked(false);

            Button button = (Button) findViewById(R.id.group_edit_delete_button);

            // A group that does not exist on the server yet has nothing to delete, so the delete
            // button is removed from the layout.
            button.setVisibility(View.GONE);
        }

        visibilitySwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Inside the click listener isChecked already holds the new state, so the
                // include-self prompt appears only when visibility is turned on.
                if (visibilitySwitch.isChecked()) {
                    showIncludeSelfDialog();
                }
            }
        });

        TextView textView = (TextView) findViewById(R.id.group_edit_visibility_label);

        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Lets a tap on the label toggle the switch as well.
                visibilitySwitch.setChecked(!visibilitySwitch.isChecked());
            }
        });

        populateRecipientGrid();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu,
                                    final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the recipient tiles are registered for context menus. The tile the menu was opened
        // on is recorded for onContextItemSelected.
        if (v instanceof LinearLayout) {
            MenuInflater inflater = getMenuInflater();

            inflater.inflate(R.menu.group_edit_context, menu);
            selectedItemLayout = (LinearLayout) v;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.group_edit_menu, menu);

        // Returning true makes the menu with its save item visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_save) {
            saveGroup();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Compares the edited name, recipients and visibility with the group's stored values, and in
     * create mode the blank group is the baseline. Recipient order is ignored: stored [a, b] and
     * edited [b, a] have equal sizes and every edited ID is contained, so no change is reported.
     */
    private boolean hasUnsavedChanges() {
        if (group == null) {
            return false;
        }

        if (!nameEditText.getText().toString().equals(group.getName())) {
            return true;
        }

        final ArrayList<String> groupRecipientIds = group.getRecipientIDs();

        if (groupRecipientIds.size() != viewModel.recipientIds.size()) {
            return true;
        }

        for (final String profileId : viewModel.recipientIds) {
            if (!groupRecipientIds.contains(profileId)) {
                return true;
            }
        }

        return (visibilitySwitch.isChecked() != group.isVisibleToRecipients());
    }


    /* ************************************************************************************ */

    /**
     * Dialog fragment for options for deleting a group.
     */
    public static class DeleteGroupDialog extends ConfirmDialogFragment {
        /**
         * The positive listener is installed when the dialog is customized and casts the host to
         * GroupEditActivity, so this dialog works only inside that activity.
         */
        @Override
        public void customizeDialog(final AlertDialog dialog) {
            super.customizeDialog(dialog);
            setPositiveListener(new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    ((GroupEditActivity) requireActivity()).deleteGroup();
                }
            });
        }
    }

    /**
     * Dialog fragment for asking if user wants to be included in the recipients list.
     */
    public static class BeIncludedDialog extends ConfirmDialogFragment {
        /**
         * Same pattern as DeleteGroupDialog, but a yes adds the owner to the recipient list.
         */
        @Override
        public void customizeDialog(final AlertDialog dialog) {
            super.customizeDialog(dialog);
            setPositiveListener(new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    ((GroupEditActivity) requireActivity()).addSelfToRecipients();
                }
            });
        }
    }

    /// Create intent
    public static Intent createIntent(final Context context, final String groupId) {
        // A null ID leaves the extra out, which starts the activity in create mode.
        final Intent intent = new Intent(context, GroupEditActivity.class);
        if (groupId != null) {
            intent.putExtra("com.seldeno.messenger.group.edit.id", groupId);
        }
        return intent;
    }

    /* ************************************************************************************ */

    /**
     * View model for fields that need to be saved on rotation.
     */
    public static class GroupEditViewModel extends ViewModel {
        /* Fields */
        final SessionManager manager = SessionManager.requireCurrent();
        /**
         * Null until onCreate fills it from the group or with an empty list. The activity then
         * edits this list in place, and saving sends it to the server.
         */
        ArrayList<String> recipientIds;
    }
}
