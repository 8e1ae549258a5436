/*
 * Shows the users who hold a service role and lets the viewer message them. Callers build the
 * launch intent with one of two factory methods, carrying either a role's JSON or only its name.
 * onCreate keeps the role in a retained view model, fetches its recipients from the server once,
 * and fills a profile list adapter through showRecipients. Because the view model outlives
 * configuration changes, a recreated activity skips the lookup and renders the cached role.
 * Tapping a row or the send button opens a new-thread screen aimed at one profile or at the whole
 * role.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRole;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import unnamed.ApiRequestCallback;
import unnamed.DirectorySearchCallbacks;
import unnamed.ProfileListAdapter;
import unnamed.SessionManager;
import unnamed.ServerApi;

public class ServiceUsersActivity extends BaseActivity implements DirectorySearchCallbacks.ItemListener {

    private static final String EXTRA_INPUT_ROLE_JSON = "EXTRA_INPUT_ROLE_JSON";

    private static final String EXTRA_INPUT_ROLE_NAME = "EXTRA_INPUT_ROLE_NAME";

    /**
     * onCreate checks this JSON extra before the name extra, so it wins when both are present and
     * the role is rebuilt from the string.
     */
    public static Intent createRoleIntent(Context context, HCRole role) {
        Intent intent = new Intent(context, ServiceUsersActivity.class);
        intent.putExtra(EXTRA_INPUT_ROLE_JSON, role.getJson_data().toString());
        return intent;
    }

    /**
     * Only the name travels; onCreate builds a bare HCRole with it and relies on the server search
     * to supply the recipients.
     */
    public static Intent createRoleNameIntent(Context context, String roleName) {
        Intent intent = new Intent(context, ServiceUsersActivity.class);
        intent.putExtra(EXTRA_INPUT_ROLE_NAME, roleName);
        return intent;
    }

    private ServiceUsersViewModel viewModel;

    private RelativeLayout progressBar;

    private Button sendMessageButton;

    /**
     * Obtained through ViewModelProvider, so role and roleFetched persist across activity
     * recreation; repository is the session required when the model is first built.
     */
    public static class ServiceUsersViewModel extends ViewModel {

        final SessionManager repository = SessionManager.requireCurrent();

        HCRole role;

        /**
         * Set only when a search returns a non-null holder; while false, onCreate rereads the
         * intent and searches again.
         */
        boolean roleFetched;
    }

    /**
     * @param adapter Used for holding the recipients.
     */
    private void showRecipients(ProfileListAdapter adapter) {
        // Without an action bar this returns before the adapter is filled, so the list stays empty
        // as well as the subtitle.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        int recipientCount = viewModel.role.getNumRecipients();
        actionBar.setSubtitle(getResources().getQuantityString(R.plurals.services_subtitle_text, recipientCount, recipientCount));

        ArrayList<HCProfile> profiles = viewModel.role.getRecipients(viewModel.repository);
        adapter.setItems(profiles);
        adapter.getFilter().filter("");

        // Show send button when the role has listed profiles and the session allows role messaging
        if (profiles.size() > 0 && viewModel.repository.isRoleEnabled()) {
            sendMessageButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left_full, R.anim.slide_out_right_full);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.logDebug("ServiceUsersActivity", "onCreate: %s", this);

        // If the activity is already finishing after base setup, no view model or layout is
        // created.
        if (isFinishing()) {
            return;
        }

        viewModel = new ViewModelProvider(this).get(ServiceUsersViewModel.class);

        // True on first creation or after a search that never succeeded; it decides both whether
        // the intent is parsed and whether a server search runs below.
        boolean updateRole = !viewModel.roleFetched;
        if (updateRole) {
            Intent intent = getIntent();
            if (intent.hasExtra(EXTRA_INPUT_ROLE_JSON)) {
                viewModel.role = new HCRole(intent.getStringExtra(EXTRA_INPUT_ROLE_JSON));

            } else if (intent.hasExtra(EXTRA_INPUT_ROLE_NAME)) {
                HCRole role = new HCRole();
                role.setName(intent.getStringExtra(EXTRA_INPUT_ROLE_NAME));
                viewModel.role = role;

            } else {
                // With neither extra there is no role to show, so the screen closes before any
                // layout is set.
                finish();
                return;
            }
        }

        SessionManager session = SessionManager.getCurrent();
        if (session.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.service_users);

        HCRole role = viewModel.role;
        setupToolbar(role.getName(), true);

        progressBar = (RelativeLayout) findViewById(R.id.serviceProgressBar);
        sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
        ListView usersLv = (ListView) findViewById(R.id.usersList);

        // Stays hidden until showRecipients finds profiles with role messaging enabled; nothing
        // hides it again afterwards.
        sendMessageButton.setVisibility(View.GONE);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NewThreadActivity.createIntent(getBaseContext());
                NewThreadActivity.putRoleExtra(intent, viewModel.role);
                startActivity(intent);
            }
        });

        final ProfileListAdapter adapter = new ProfileListAdapter(this);
        adapter.setRenderMode(ProfileListAdapter.RenderMode.RENDER_LIST);
        adapter.setItemsEnabled(true);
        // The inverse of role messaging: when the session messages roles, rows cannot open a
        // profile.
        boolean allowViewUser = !viewModel.repository.isRoleEnabled();
        adapter.setAllowViewUser(allowViewUser);
        adapter.setItemListener(this);
        usersLv.setAdapter(adapter);

        if (updateRole) {
            progressBar.setVisibility(View.VISIBLE);
            ServerApi.getInstance().searchByRoles(this, viewModel.role.getName(), new ApiRequestCallback() {
                @Override
                public void apiRequestFailed(Exception ex) {
                    // Only the spinner is cleared; roleFetched stays false, so the list remains
                    // empty and a recreated activity searches again.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void apiRequestSucceeded(Object result) {
                    // A null holder leaves roleFetched false and shows nothing; a holder whose
                    // role is null still marks the fetch done and renders the role built from the
                    // intent.
                    ServerApi.RoleHolder roleHolder = (ServerApi.RoleHolder) result;
                    if (roleHolder != null) {
                        if (roleHolder.role != null) {
                            viewModel.role = roleHolder.role;
                        }
                        viewModel.roleFetched = true;
                        showRecipients(adapter);
                    }

                    progressBar.setVisibility(View.GONE);
                }
            });

        } else {
            showRecipients(adapter);
        }
    }

    @Override
    public void onSendMessage(HCBase item) {
        // Items that are not profiles still open the new-thread screen, just without a recipient
        // extra.
        Intent intent = NewThreadActivity.createIntent(getBaseContext());
        if (item instanceof HCProfile) {
            NewThreadActivity.putProfileExtra(intent, (HCProfile) item);
        }
        startActivity(intent);
    }

    @Override
    public void onViewItem(HCBase item) {
        showProfile(item, true, null);

        Analytics.logEvent("View_User_from_Service_Group");
    }
}
