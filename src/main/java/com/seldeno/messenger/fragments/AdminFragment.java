/*
 * Builds the Admin tab's view and shows the service-teams entry only when the current session's
 * profile has service teams enabled; otherwise it shows an empty-state text. onCreateView finds
 * both views and wires the entry's click, which opens the service team list. onResume then sets
 * their visibility each time the tab comes back, so changes to the session or profile show up on
 * return.
 */
package com.seldeno.messenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.seldeno.messenger.AdminServiceTeamListActivity;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

/**
 * The Admin tab of the main screen: the administration screens that the user's access group allows, each an entry
 * that opens its screen.
 */
public class AdminFragment extends BaseActivityFragment {

    private static final String TAG = "AdminFragment";

    private View serviceTeamsEntry;
    private TextView emptyText;

    public static AdminFragment newInstance() {
        LogHelper.logDebug(TAG, "newInstance");
        return new AdminFragment();
    }

    private void updateEntries() {
        // No session, or no profile, counts as no access, so only the empty text shows.
        SessionManager session = SessionManager.getCurrent();
        HCProfile profile = session != null ? session.getProfile() : null;
        boolean serviceTeams = profile != null && profile.isServiceTeamsEnabled();

        // The two views are set in opposite ways, so exactly one of them is visible.
        serviceTeamsEntry.setVisibility(serviceTeams ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(serviceTeams ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug(TAG, "onCreateView: %s", this);

        View view = inflater.inflate(R.layout.admin_fragment, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.cureatr_toolbar);
        toolbar.setTitle(R.string.title_admin);

        serviceTeamsEntry = view.findViewById(R.id.admin_service_teams);
        emptyText = (TextView) view.findViewById(R.id.admin_empty);

        serviceTeamsEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), AdminServiceTeamListActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having set both views; in the fragment lifecycle, onResume comes
        // after it.
        updateEntries();
    }
}
