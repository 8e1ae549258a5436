/*
 * Signs in through an institution's single sign-on page shown in a web view, and provides
 * signInOnSsoPage, which the browser variant reuses, to play the browser's part over plain HTTP.
 * The web view's last loaded URL gives the page and the form post gives the callback. The web view
 * client is then asked to handle the callback, which finishes the activity, and its result goes
 * back to the sign-in screen.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.amsconnectapp.messenger.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import unnamed.SessionManager;

public class SsoSignInTest extends AppTestBase {
    /** What the browser does on the institution's sign-in page: posts the form and returns where the server sends it. */
    static String signInOnSsoPage(String pageUrl, String email, String password) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(pageUrl).openConnection();
        // The page must load and hold a password field before the form is posted, so a wrong page
        // fails here rather than at the redirect.
        assertEquals(200, page.getResponseCode());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("name='password'"));
        HttpURLConnection post = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's callback
        // address, can be read.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            // URLEncoder form-encodes both values, so an @ is sent as %40 and a ! as %21.
            out.write(("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password="
                    + URLEncoder.encode(password, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    @Test
    public void signingInThroughTheInstitutionsSingleSignOnOpensTheInbox() throws IOException {
        Activity login = launch();
        // the e-mail step finds the institution, which signs in only through its single sign-on page
        login.findViewById(R.id.boot_login_sso_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.boot_email_field)).setText("erin.walsh@stlukes.example");
        login.findViewById(R.id.boot_email_next_button).performClick();
        Activity sso = settle(login);
        assertEquals(SSOWebViewActivity.class, sso.getClass());

        WebView webView = sso.findViewById(R.id.webView);
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        assertEquals(server.getUrl() + "saml/login/stlukes?request_sso_secret_auth_key=true", pageUrl);
        String callback = signInOnSsoPage(pageUrl, "erin.walsh@stlukes.example", "Harbor2024!");
        // The callback uses the app's own scheme and names the signed-in user, which is what the
        // web view client must catch.
        assertTrue(callback, callback.startsWith("ssoams://login?user=u-erin&"));
        // the web view hands the app's own address to the activity instead of loading it
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        assertTrue(sso.isFinishing());

        ShadowActivity finished = shadowOf(sso);
        // The finished activity's result is forwarded to the sign-in screen by hand, as the system
        // would for the original request.
        shadowOf(login).receiveResult(sso.getIntent(), finished.getResultCode(), finished.getResultIntent());
        Activity offer = settle(login);
        offer.findViewById(R.id.boot_biometrics_skip_button).performClick();
        Activity main = settle(offer);

        assertEquals(MainActivity.class, main.getClass());
        assertEquals("u-erin", SessionManager.getCurrentProfileId());
        assertTrue(server.getLog().contains("single sign-on of erin.walsh@stlukes.example"));
    }
}
