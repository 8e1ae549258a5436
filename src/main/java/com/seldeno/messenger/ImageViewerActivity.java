package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

/**
 * A profile's photo, full screen, with the person's name as the title.
 */
public class ImageViewerActivity extends BaseActivity {
    private static final String TAG = "ImageViewerActivity";

    private static final String EXTRA_INPUT_PROFILE_JSON = "EXTRA_INPUT_PROFILE_JSON";

    public static Intent createIntent(Context context, HCProfile profile) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra(EXTRA_INPUT_PROFILE_JSON, profile.getJson_data().toString());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);
        SessionManager store = SessionManager.getCurrent();
        String json = getIntent().getStringExtra(EXTRA_INPUT_PROFILE_JSON);
        if (store == null || json == null) {
            finish();
            return;
        }
        if (store.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        HCProfile profile = new HCProfile(json);
        setContentView(R.layout.image_viewer);
        setupToolbar(profile.getFullName(), true);

        ImageView imageView = findViewById(R.id.image_viewer_image);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        store.bindImage(this, "p", profile.getProfileImageName(), imageView, metrics.widthPixels, metrics.heightPixels);
    }
}
