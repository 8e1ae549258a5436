/*
 * Sends a manual-roles update for the held items through ServerApi when run, showing the
 * activity's progress indicator first. RequestCallback then finishes the request. The activity is
 * held only weakly, so a pending run does not keep it alive.
 */
package com.seldeno.messenger.fragments;

import com.seldeno.messenger.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.ServerApi;

class DeferredRequest implements Runnable {
    final WeakReference activityRef;
    final ArrayList items;
    final SettingsPrefsFragment outer;

    DeferredRequest(SettingsPrefsFragment fragment, WeakReference activityRef, ArrayList items) {
        outer = fragment;
        this.activityRef = activityRef;
        this.items = items;
    }

    @Override
    public void run() {
        BaseActivity activity = (BaseActivity)this.activityRef.get();
        // If the reference has been cleared or the activity is inactive, nothing is sent and no
        // progress is shown.
        if(activity == null || !activity.isActive()) {
            return;
        }

        activity.showProgress();
        ServerApi.getInstance().updateManualRoles(activity, this.items, new RequestCallback(this));
    }
}
