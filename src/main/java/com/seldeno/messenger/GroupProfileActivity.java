/*
 * Shows a recipient group passed in as JSON: its owner, a grid of recipient tiles with a count,
 * and each tile opening that recipient's profile. An edit menu item appears when the caller did
 * not ask for read-only and the group reports itself editable by the session manager. Choosing it
 * fetches the group from the server and confirms that the session manager now holds it. Only then
 * does it start GroupEditActivity with the group ID and finish this screen with RESULT_OK.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.gridlayout.widget.GridLayout;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRecipientGroup;
import com.seldeno.messenger.ui.ToastHelper;
import com.seldeno.messenger.util.AvatarLoader;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.ApiRequestCallback;
import unnamed.SessionManager;
import unnamed.ServerApi;

/**
 * Activity that displays information about a {@link HCRecipientGroup}.
 */
public class GroupProfileActivity extends BaseActivity {
    /* Fields */
    private HCRecipientGroup group;
    /**
     * Read from the intent; when true the edit menu is hidden, whoever owns the group.
     */
    private boolean isReadOnly;
    private TextView recipientCountText;
    private GridLayout recipientGrid;
    /**
     * Set in onCreate after the group check, so it is still null if onCreate returned early.
     */
    private SessionManager profileManager;

    // Load recipient group's details from server, and then start edit activity
    private void loadDetailsThenEdit() {
        showProgress(R.string.group_profile_loading_details);

        // The result object is not used; success is judged by whether the session manager now has
        // the group.
        ServerApi.getInstance().fetchRecipientGroup(this, group.get_id(), new ApiRequestCallback() {
            @Override
            public void apiRequestFailed(final Exception e) {
                hideProgress();
                ToastHelper.makeText(GroupProfileActivity.this, R.string.group_profile_loading_error,
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void apiRequestSucceeded(final Object result) {
                hideProgress();

                // GroupEditActivity looks the group up by ID in the session manager and finishes
                // when it is missing. So the editor is started only once that lookup will succeed.
                if (profileManager.getRecipientGroup(group.get_id()) != null) {
                    final Intent intent = GroupEditActivity.createIntent(GroupProfileActivity.this,
                            group.get_id());
                    startActivity(intent);
                    // This screen closes after launching the editor and reports RESULT_OK to its
                    // caller.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastHelper.makeText(GroupProfileActivity.this, R.string.group_profile_loading_error,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // Update recipient count
    private void updateRecipientCount() {
        // Uses the group's own recipient count, which can differ from the number of tiles when
        // some profiles are unknown.
        String countLabel = String.format(getString(R.string.thread_manage_recipients_count),
                group.getNumRecipients());

        recipientCountText.setText(countLabel);
    }

    // Populate recipient grid
    private void populateRecipients() {
        // Called once from onCreate, so the grid is not cleared first. Recipients with no known
        // profile get no tile.
        for (final String profileId : group.getRecipientIDs()) {
            final HCProfile profile = profileManager.findProfile(profileId);

            if (profile != null) {
                final LinearLayout layout = (LinearLayout) LayoutInflater.from(this).
                        inflate(R.layout.thread_manage_item, recipientGrid, false);
                final ImageView avatarView = (ImageView) layout.
                        findViewById(R.id.threadMenuItemImageView);
                final TextView textView = (TextView) layout.
                        findViewById(R.id.threadMenuItemTextView);

                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = ProfileActivity.createTokenProfileIntent(
                                GroupProfileActivity.this, profile.get_id(), null,
                                null);
                        startActivity(intent);
                    }
                });
                layout.setTag(profile);

                AvatarLoader.loadProfileAvatar(this, avatarView, profile);
                textView.setText(profile.getFullName());

                recipientGrid.addView(layout);
            }
        }

        updateRecipientCount();

        // Resize child views so they fit screen.
        recipientGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.
                OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                final int columnCount = recipientGrid.getColumnCount();
                // Runs once after layout: a 900-pixel grid with 3 columns makes each tile 300
                // pixels wide, and then the listener removes itself.
                final int childWidth = recipientGrid.getWidth() / columnCount;

                for (int ii = 0; ii < recipientGrid.getChildCount(); ++ii) {
                    LinearLayout layout = (LinearLayout) recipientGrid.getChildAt(ii);
                    ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();

                    layoutParams.width = childWidth;
                    layout.setLayoutParams(layoutParams);
                }

                recipientGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug("GroupProfileActivity", "onCreate: %s", this);

        if (isFinishing()) {
            return;
        }

        final Intent intent = getIntent();

        // Without the JSON extra the group stays null, and the activity finishes below.
        if (intent.hasExtra("EXTRA_INPUT_RECIPIENT_GROUP_JSON")) {
            final String groupJson = intent.getStringExtra("EXTRA_INPUT_RECIPIENT_GROUP_JSON");
            group = new HCRecipientGroup(groupJson);
        }

        isReadOnly = intent.getBooleanExtra("EXTRA_INPUT_IS_READ_ONLY", false);

        if (group == null) {
            LogHelper.logEncoded("GroupProfileActivity", "GroupProfileActivity started with no group!");
            finish();
            return;
        }

        if (SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.group_profile);

        setupToolbar(group.getName(), true);

        profileManager = SessionManager.requireCurrent();
        recipientCountText = (TextView) findViewById(R.id.group_profile_recipient_count);
        recipientGrid = (GridLayout) findViewById(R.id.group_profile_recipient_grid);

        final String ownerProfileId = group.getOwnerId();

        // The owner label is filled only when the owner ID resolves to a known profile; otherwise
        // the layout's own text stays.
        if (ownerProfileId != null) {
            HCProfile ownerProfile = profileManager.findProfile(ownerProfileId);

            if (ownerProfile != null) {
                final TextView textView = (TextView) findViewById(R.id.group_profile_owner_label);

                textView.setText(getString(R.string.group_profile_owner_label,
                        ownerProfile.getFullName()));
            }
        }

        populateRecipients();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The null checks cover an activity that finished in onCreate before the group or the
        // manager was set.
        if ((!isReadOnly) && (group != null) && (profileManager != null) &&
                group.isEditable(profileManager)) {
            getMenuInflater().inflate(R.menu.profile_menu, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_edit_profile) {
            loadDetailsThenEdit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /// Create intent
    public static Intent createIntent(final Context context, final HCRecipientGroup group,
                                      final boolean isReadOnly) {
        final Intent intent = new Intent(context, GroupProfileActivity.class);
        // The group travels as its JSON text and is rebuilt with the HCRecipientGroup(String)
        // constructor in onCreate. So the screen works on a new object, not the caller's instance.
        intent.putExtra("EXTRA_INPUT_RECIPIENT_GROUP_JSON", group.getJson_data().toString());
        intent.putExtra("EXTRA_INPUT_IS_READ_ONLY", isReadOnly);
        return intent;
    }
}
