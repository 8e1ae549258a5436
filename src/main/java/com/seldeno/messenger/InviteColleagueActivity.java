package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.seldeno.messenger.data.models.HCProfile;
import com.seldeno.messenger.ui.ToastHelper;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

/**
 * Invites a colleague to the app: an e-mail to the colleague's address, written in the user's e-mail app.
 */
public class InviteColleagueActivity extends BaseActivity {

    private static final String TAG = "InviteColleagueActivity";

    private EditText emailField;

    public static Intent createIntent(Context context) {
        return new Intent(context, InviteColleagueActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "onCreate: %s", this);

        if (isFinishing()) {
            return;
        }

        SessionManager sessionManager = SessionManager.getCurrent();
        if (sessionManager != null && sessionManager.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.invite_colleague);
        setupToolbar(R.string.title_invite_colleague, true);

        emailField = (EditText) findViewById(R.id.invite_email_field);
        Button sendButton = (Button) findViewById(R.id.invite_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInvite();
            }
        });
    }

    private void sendInvite() {
        String emailAddress = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(emailAddress) || !android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            emailField.setError(getString(R.string.invite_invalid_email_error));
            return;
        }

        String senderName = "";
        SessionManager sessionManager = SessionManager.getCurrent();
        if (sessionManager != null) {
            HCProfile profile = sessionManager.getProfile();
            if (profile != null) {
                senderName = profile.getFullName();
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(emailAddress)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_email_body, senderName));
        if (intent.resolveActivity(getPackageManager()) != null) {
            Analytics.logEvent("Invite_Colleague_Sent");
            startActivity(intent);
            finish();
        } else {
            ToastHelper.makeText(this, R.string.invite_no_email_app_error, Toast.LENGTH_LONG).show();
        }
    }
}
