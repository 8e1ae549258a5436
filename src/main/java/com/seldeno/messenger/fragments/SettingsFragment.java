/*
 * Hosts the settings screen. onCreateView inflates a layout whose toolbar carries the title and a
 * menu, and the menu's edit-profile item opens ProfileActivity for the current session's profile.
 * onActivityCreated then places a SettingsPrefsFragment into the child container when the fragment
 * is attached and active.
 */
package com.seldeno.messenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.seldeno.messenger.ProfileActivity;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class SettingsFragment extends BaseActivityFragment {

    private static final String TAG = "SettingsFragment";

    public static SettingsFragment newInstance() {
        LogHelper.logDebug(TAG, "newInstance");
        return new SettingsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.logDebug(TAG, "onActivityCreated: %s", this);

        // A detached or inactive fragment gets no child preferences fragment.
        if (!isAttachedAndActive()) {
            return;
        }

        // Only on first creation: after recreation, the child fragment manager restores the
        // existing child, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            SettingsPrefsFragment fragment = SettingsPrefsFragment.newInstance();
            getChildFragmentManager().beginTransaction()
               .add(R.id.child_fragment_container, fragment)
               .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHelper.logDebug(TAG, "onCreateView: %s", this);

        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.cureatr_toolbar);
        toolbar.setTitle(R.string.title_settings);
        toolbar.inflateMenu(R.menu.settings_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_edit_profile) {
                    SessionManager sessionManager = SessionManager.getCurrent();
                    // With no current session, the item is still consumed and nothing opens.
                    if (sessionManager != null) {
                        Intent intent = ProfileActivity.createEditProfileIntent(getContext(), sessionManager.getProfile(), false);
                        startActivity(intent);
                    }
                    return true;
                }
                // Other items return false, so they are not treated as handled here.
                return false;
            }
        });

        return view;
    }
}
