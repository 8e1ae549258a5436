/*
 * Lists the service-team roles of one team type for the current user's institution. The type comes
 * from the KEY_SERVICE_TEAM_TYPE extra, which AdminServiceTeamListActivity sets to General,
 * Reserved or Restricted. That string picks the toolbar title and, lowercased, is sent to
 * ServerApi.fetchRolesByType. A successful result is shown in a RecyclerView through a new
 * ServiceTeamAdapter. BaseActivity's progress indicator is shown before the request and hidden in
 * every callback.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import unnamed.ApiCallback;
import unnamed.ServerApi;
import unnamed.ServiceTeamAdapter;
import unnamed.SessionManager;

/**
 * Class to fetch and show service team of different service team type containing <br>
 * 1. General list view<br>
 * 2. Reserved list view<br>
 * 3. Restricted list view<br>
 * based on its type
 */
public class AdminAddServiceTeamActivity extends BaseActivity{

    private RelativeLayout serviceTeamLayout;
    private RecyclerView serviceTeamListView;
    private ProgressBar progressBar;
    /**
     * Holds this activity so the anonymous ApiCallback can pass it to the adapter.
     */
    private Context context;
    private ServiceTeamAdapter adapter;
    protected LinearLayoutManager layoutManager;
    // to hold service type of activity instance
    String serviceTeamType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a session the activity finishes before any layout exists. loadServiceTeams needs
        // the session to read the institution id.
        if (SessionManager.getCurrent() == null) {
            finish();
            return;
        }

        if (SessionManager.getCurrent().isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_admin_add_service_team);

        context = this;

        serviceTeamType = getIntent().getStringExtra("KEY_SERVICE_TEAM_TYPE");
        // The raw extra is the fallback title. For example, "reserved" matches "Reserved"
        // regardless of case and gets title_service_team_reserved, while an unrecognised value is
        // shown exactly as passed.
        String toolBarTitle = serviceTeamType;

        // Set layout Title according to needs
        if (serviceTeamType.equalsIgnoreCase("General")) {
            toolBarTitle = getString(R.string.title_service_team_general);
        } else if (serviceTeamType.equalsIgnoreCase("Reserved")) {
            toolBarTitle = getString(R.string.title_service_team_reserved);
        } else if (serviceTeamType.equalsIgnoreCase("Restricted")) {
            toolBarTitle = getString(R.string.title_service_team_restricted);
        }
        setupToolbar(toolBarTitle, true);

        // context of layout and different components
        serviceTeamLayout = (RelativeLayout) findViewById(R.id.rlayout_service_team);
        serviceTeamListView = (RecyclerView) findViewById(R.id.service_team_list_view);
        progressBar = (ProgressBar) findViewById(R.id.service_team_progress_bar);

        // currently set layout manager as linear layout
        layoutManager = new LinearLayoutManager(context);
        // The list needs a layout manager before its adapter is set, or RecyclerView lays out
        // nothing.
        serviceTeamListView.setLayoutManager(layoutManager);

        // set progress bar to gone
        progressBar.setVisibility(View.GONE);

        // download service teams
        loadServiceTeams();
    }

    /**
     * helper method to fetch and load service teams from server
     */
    public void loadServiceTeams() {
        // Any exception thrown while reading the session or starting the request is printed and
        // swallowed.
        try {
            showProgress();

            String institutionId = SessionManager.getCurrent().getProfile().getInstitutionID();
            // The type is lowercased for the server, so "Restricted" is sent as "restricted".
            ServerApi.getInstance().fetchRolesByType(context, institutionId, serviceTeamType.toLowerCase(), new ApiCallback() {
                @Override
                public void apiRequestFailed(Exception e) {
                    // Each of the three callbacks hides progress, whichever way the request ends.
                    hideProgress();
                }

                @Override
                public void apiRequestSucceeded(Object result) {
                    hideProgress();
                    // The result is used as a raw ArrayList and handed to the adapter together
                    // with the type string.
                    ArrayList serviceTeamListItems = (ArrayList) result;

                    // Each load builds a new adapter and replaces any earlier one, rather than
                    // updating it.
                    adapter = new ServiceTeamAdapter(context, serviceTeamListItems, serviceTeamType);
                    serviceTeamListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                }

                @Override
                public void onResponse(ServerApi.ApiResponse response, Exception exception) {
                    hideProgress();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
