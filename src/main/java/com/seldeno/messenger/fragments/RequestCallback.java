/*
 * Finishes the request that DeferredRequest starts. Both outcomes hide the progress shown there,
 * and a success also asks the owning SettingsPrefsFragment to reload its preferences. Each handler
 * checks the weak activity reference again, because the activity may be gone by the time the reply
 * arrives.
 */
package com.seldeno.messenger.fragments;

import android.content.Context;

import com.seldeno.messenger.BaseActivity;

import unnamed.ApiRequestCallback;

class RequestCallback implements ApiRequestCallback {
    final DeferredRequest request;

    RequestCallback(DeferredRequest request) {
        this.request = request;
    }

    @Override
    public void apiRequestFailed(Exception e) {
        // A failure is not shown to the user; the only visible effect is that the progress
        // indicator goes away.
        if(request.activityRef.get() != null && ((BaseActivity)request.activityRef.get()).isActive()) {
            ((BaseActivity)request.activityRef.get()).hideProgress();
        }
    }

    @Override
    public void apiRequestSucceeded(Object result) {
        if(request.activityRef.get() != null && ((BaseActivity)request.activityRef.get()).isActive()) {
            ((BaseActivity)request.activityRef.get()).hideProgress();
            request.outer.refreshPreferences((Context)request.activityRef.get());
        }
    }
}
