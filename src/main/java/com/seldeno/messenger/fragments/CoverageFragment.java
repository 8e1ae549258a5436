/*
 * Configures the inherited recipient picker for choosing one covering colleague. newInstance
 * stores the substitute flag in the arguments and onCreate reads it back. onActivityCreated then
 * installs the filter and turns off roles and groups in the token view. On a first start that is
 * not a substitute pick, it also preloads the covering profile the session reports. The filter and
 * this set-up use the inherited userSession and completionView fields, so they rely on the base
 * class having created both before onActivityCreated runs.
 */
package com.seldeno.messenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCBase;
import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.DirectorySearchCallbacks;

/**
 * Picks the colleague who covers for the user: one person from the directory, never the user, a service
 * or a group. Unless it picks a substitute from scratch, it starts from the user's current coverage.
 */
public class CoverageFragment extends RecipientPickerFragment {

    private static final String TAG = "CoverageFragment";
    private static final String ARG_SUBSTITUTE = "ARG_SUBSTITUTE";

    private boolean substitute;

    /**
     * Returns true both for anything that is not an HCProfile and for the signed-in user's own
     * profile, matched by id. It reads userSession each time it is asked, so it follows the
     * session as it is at search time.
     */
    private final DirectorySearchCallbacks.FilterListener filter = new DirectorySearchCallbacks.FilterListener() {
        @Override
        public boolean shouldFilter(HCBase base) {
            // only a colleague can cover
            return !(base instanceof HCProfile) || base.get_id().equals(userSession.getProfileId());
        }
    };

    /**
     * The flag travels in the arguments bundle, so it survives the fragment being recreated.
     */
    public static CoverageFragment newInstance(boolean substitute) {
        LogHelper.logDebug(TAG, "newInstance");

        CoverageFragment fragment = new CoverageFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SUBSTITUTE, substitute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);

        // requireArguments throws when the fragment has no arguments, so a fragment made without
        // newInstance fails here.
        substitute = requireArguments().getBoolean(ARG_SUBSTITUTE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // The base layout's label is reused, with the coverage wording.
            TextView txtLabel = (TextView) view.findViewById(R.id.recipients_label);
            txtLabel.setText(R.string.coverage_label);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug(TAG, "onActivityCreated: %s", this);

        // Without a live host or a session nothing is configured: no filter, no restrictions and
        // no preloaded coverage.
        if (!isAttachedAndActive() || userSession == null) {
            return;
        }

        completionView.setFilterListener(filter);
        // Roles and groups are shut off in the adapter as well as by the filter.
        completionView.setIgnoreRoles(true);
        completionView.setIgnoreGroups(true);

        // start from the current coverage
        if (savedInstanceState == null && !substitute) {
            // savedInstanceState is null only on the first creation, and after a recreation the
            // token view restores its own tokens, so the current coverage is added only on a first
            // start. In substitute mode the field starts empty.
            HCProfile coverageProfile = userSession.getProfile().getCoverageProfile(userSession);
            if (coverageProfile != null) {
                completionView.addToken(coverageProfile);
            }
        }
    }

    @Override
    protected boolean isReplaceOnSelect() {
        // one colleague covers at a time
        return true;
    }
}
