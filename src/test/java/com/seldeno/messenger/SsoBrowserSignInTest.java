/*
 * Walks single sign-on through the browser. The e-mail step starts SSOAuthActivity, which opens
 * the server's sign-in page as a VIEW intent; the test posts that page's form itself and delivers
 * the returned callback to the stopped SSOAuthActivity as a new intent. Its result is then
 * forwarded to the sign-in screen, which leads past the biometrics offer to the inbox.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.amsconnectapp.messenger.R;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.SessionManager;

/** Single sign-on with shared authentication: the sign-in page opens in the browser, which hands the app its callback. */
public class SsoBrowserSignInTest extends AppTestBase {
    @Test
    public void signingInThroughTheBrowserReturnsToTheAppByItsCallback() throws IOException {
        Activity login = launch();
        login.findViewById(R.id.boot_login_sso_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.boot_email_field)).setText("kai.tanaka@harbor.example");
        login.findViewById(R.id.boot_email_next_button).performClick();
        // an institution with shared authentication signs in in the browser, through SSOAuthActivity
        waitUntil("the sign-on", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // Peeking waits without consuming; this call then takes the intent, so the next one
        // returns the browser intent that SSOAuthActivity starts.
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(SSOAuthActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<SSOAuthActivity> auth = Robolectric.buildActivity(SSOAuthActivity.class, request).setup();
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.getUrl() + "saml/login/harbor?request_sso_secret_auth_key=true", browser.getDataString());
        // Pausing and stopping mirrors the browser taking the foreground while the sign-in page is
        // open.
        auth.pause().stop();

        String callback = SsoSignInTest.signInOnSsoPage(browser.getDataString(), "kai.tanaka@harbor.example", "Tide2024!");
        // the browser opens the app's address: the system hands it to the running SSOAuthActivity
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(callback)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the callback through the package manager checks that the manifest routes the
        // app's address to SSOAuthActivity, as the system would.
        ResolveInfo handler = app().getPackageManager().resolveActivity(view, 0);
        assertEquals(SSOAuthActivity.class.getName(), handler.activityInfo.name);
        // restart then newIntent delivers the callback to the same instance, which finishes; its
        // result code and intent are then replayed to the sign-in screen as the answer to the
        // original request.
        auth.restart().newIntent(view).resume();
        SSOAuthActivity finished = auth.get();
        assertTrue(finished.isFinishing());

        shadowOf(login).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Activity offer = settle(login);
        offer.findViewById(R.id.boot_biometrics_skip_button).performClick();
        Activity main = settle(offer);

        assertEquals(MainActivity.class, main.getClass());
        assertEquals("u-kai", SessionManager.getCurrentProfileId());
        assertTrue(server.getLog().contains("single sign-on of kai.tanaka@harbor.example"));
    }
}
