/*
 * Handles a URI delivered in the launch intent without showing any UI: a supported URI becomes an
 * HCAppAction handed to ActionDispatcher, after which the reload screen is started. Missing or
 * unsupported URIs are only logged, and the activity finishes on every path.
 */
package com.seldeno.messenger;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.seldeno.messenger.data.models.HCAppAction;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;

import unnamed.ActionDispatcher;

public class URLActionActivity extends AppCompatActivity {

    private static final String TAG = "URLActionActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.logDebug(TAG, "onCreate: %s", this);

        Intent intent = getIntent();
        Uri data = intent.getData();

        if (data == null) {
            LogHelper.logDebug(TAG, "no intent data");
        } else if (!HCAppAction.isSupportedUri(data)) {
            LogHelper.logDebug(TAG, "unsupported uri: %s", data.toString());
        } else {
            HCAppAction action = new HCAppAction(data);
            LogHelper.logDebug(TAG, "new url action: %s", action.toString());
            Analytics.logEvent("URL_Action");
            ActionDispatcher.getInstance().dispatch(action);
            // The reload screen is started only after dispatch has been called.
            startActivity(BootStartActivity.companion.createReloadIntent(this));
        }

        // Reached on every path, so this screen never stays in the back stack.
        finish();
    }

}
