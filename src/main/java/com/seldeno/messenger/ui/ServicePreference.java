/*
 * Settings row summarizing the services (roles) in the current session's profile. Each bind looks
 * up the row's views, then picks a title and, when there are roles, shows the first role's name, a
 * lock icon if the first role is restricted, and a count of the rest. Without a session, or when
 * roles are not enabled, the bind leaves the views as the layout and super bind left them.
 */
package com.seldeno.messenger.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.data.models.HCRole;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;

import unnamed.SessionManager;

public class ServicePreference extends CustomLayoutPreference {

    /**
     * Looked up again on every bind, since the holder's views may differ between binds.
     */
    private TextView titleView;
    private TextView summaryOneView;
    private TextView summaryTwoView;
    private LinearLayout serviceDetailLayout;
    private ImageView lockIcon;

    public ServicePreference(Context context) {
        super(context);
    }

    public ServicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServicePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_custom_preference_service;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        SessionManager sessionManager = SessionManager.getCurrent();
        if (sessionManager == null) {
            return;
        }

        final HCProfile currentProfile = sessionManager.getProfile();

        titleView = (TextView) holder.findViewById(R.id.tv_title);
        summaryOneView = (TextView) holder.findViewById(R.id.tv_summary_one);
        summaryTwoView = (TextView) holder.findViewById(R.id.tv_summary_two);
        serviceDetailLayout = (LinearLayout) holder.findViewById(R.id.layout_service_detail);
        lockIcon = (ImageView) holder.findViewById(R.id.iv_lock);

        // The profile's role count and its roles list are checked separately, and each mismatch
        // between them has its own fallback.
        if (sessionManager.isRoleEnabled()) {
            int roleCount = currentProfile.getRoleCount();

            if (roleCount > 0) {
                ArrayList<HCRole> roles = currentProfile.getRoles();
                // Made visible first because a reused row may have been hidden by an earlier bind;
                // the branches below hide it again when there is nothing to show.
                serviceDetailLayout.setVisibility(View.VISIBLE);
                if (roleCount > 1) {
                    titleView.setText(R.string.settings_using_services);
                    int roleSize = roles.size();
                    if (roleSize > 0) {
                        if (roleSize > 1) {
                            summaryOneView.setVisibility(View.VISIBLE);
                            summaryTwoView.setVisibility(View.VISIBLE);
                            summaryOneView.setText(roles.get(0).getName());
                            lockIcon.setVisibility(currentProfile.isFirstRoleRestricted() ? View.VISIBLE : View.GONE);
                            // For three roles this shows the first name followed by ", +2".
                            summaryTwoView.setText(", +" + (roleSize - 1));
                        } else {
                            summaryOneView.setVisibility(View.VISIBLE);
                            summaryTwoView.setVisibility(View.GONE);
                            summaryOneView.setText(roles.get(0).getName());
                            lockIcon.setVisibility(currentProfile.isFirstRoleRestricted() ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // A count above one with an empty list hides the details but keeps the
                        // plural title.
                        serviceDetailLayout.setVisibility(View.GONE);
                    }
                } else {
                    // A count of one shows the singular title only when the list holds exactly one
                    // role; otherwise the select-services title is shown and the details hidden.
                    if (roles.size() == 1) {
                        titleView.setText(R.string.settings_using_service);
                        summaryOneView.setVisibility(View.VISIBLE);
                        summaryTwoView.setVisibility(View.GONE);
                        summaryOneView.setText(roles.get(0).getName());
                        lockIcon.setVisibility(currentProfile.isFirstRoleRestricted() ? View.VISIBLE : View.GONE);
                    } else {
                        titleView.setText(R.string.settings_select_services);
                        serviceDetailLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                // A count of zero or less falls back to the same select-services title.
                titleView.setText(R.string.settings_select_services);
                serviceDetailLayout.setVisibility(View.GONE);
            }
        }
    }
}
