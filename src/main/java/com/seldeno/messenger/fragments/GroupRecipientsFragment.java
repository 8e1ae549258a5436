package com.seldeno.messenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

/**
 * Picks the members of a recipient group: people only (a group holds neither services nor other groups),
 * starting from the group's current members.
 */
public class GroupRecipientsFragment extends RecipientPickerFragment {
    private static final String TAG = "GroupRecipientsFragment";

    public static GroupRecipientsFragment newInstance(ArrayList<String> recipientIds) {
        LogHelper.logDebug(TAG, "newInstance");
        GroupRecipientsFragment fragment = new GroupRecipientsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("ARG_RECIPIENT_IDS", recipientIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            TextView txtLabel = (TextView) view.findViewById(R.id.recipients_label);
            txtLabel.setText(R.string.group_recipients_label);

            // the group's members, put in before the picker listens to its tokens (they need no coverage
            // or provisioning alert); after a restart the token view brings back the picked ones itself
            ArrayList<String> recipientIds = requireArguments().getStringArrayList("ARG_RECIPIENT_IDS");
            if (savedInstanceState == null && recipientIds != null && userSession != null) {
                for (String recipientId : recipientIds) {
                    HCProfile profile = userSession.findProfile(recipientId);
                    if (profile != null) {
                        completionView.addToken(profile);
                    }
                }
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.logDebug(TAG, "onActivityCreated: %s", this);

        if (!isAttachedAndActive()) {
            return;
        }

        // a group holds people only
        completionView.setIgnoreRoles(true);
        completionView.setIgnoreGroups(true);
    }
}
