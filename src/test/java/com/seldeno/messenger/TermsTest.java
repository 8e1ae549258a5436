/*
 * Signs in a user who has not yet accepted the terms, and checks both the server's sign-in config
 * and the app. The config carries do_agreement, and the app shows the terms fragment with the
 * server's terms page. Accepting leads past the biometric offer to the inbox, after which a new
 * sign-in's config no longer has that entry.
 */
package com.seldeno.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.amsconnectapp.messenger.R;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import unnamed.TosFragments;

public class TermsTest extends AppTestBase {
    /** The configuration the server gives this user at sign-in (from elsewhere). */
    private static JSONObject configAtSignIn(String email, String password) throws IOException, JSONException {
        // Posts email and password as a form straight to the login endpoint with its own OkHttp
        // client, outside the app, so the test reads what the server decides.
        Request request = new Request.Builder().url(server.getUrl() + "2015-09-01/users/login")
                .post(new FormBody.Builder().add("email", email).add("password", password).build()).build();
        // try-with-resources closes the response; an answer without a config object makes
        // getJSONObject throw, so a failed sign-in fails the test instead of passing quietly.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("config");
        }
    }

    @Test
    public void termsNotYetAcceptedAreShownAndAcceptingThemGoesOn() throws IOException, JSONException {
        assertTrue(configAtSignIn("hana.kim@mercy.example", "Lumen2024!").has("do_agreement"));
        Activity terms = signIn("hana.kim@mercy.example", "Lumen2024!");
        assertTrue(((FragmentActivity) terms).getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TosFragments);
        WebView page = terms.findViewById(R.id.boot_tos_web_view);
        // The path after legal/agreement/ is institution id, kind and version, the three parts the
        // server's terms page reads.
        assertEquals(server.getUrl() + "legal/agreement/mercy/terms/3", shadowOf(page).getLastLoadedUrl());

        terms.findViewById(R.id.boot_tos_accept_button).performClick();
        Activity offer = settle(terms);
        offer.findViewById(R.id.boot_biometrics_skip_button).performClick();
        Activity main = settle(offer);

        assertEquals(MainActivity.class, main.getClass());
        assertFalse(configAtSignIn("hana.kim@mercy.example", "Lumen2024!").has("do_agreement"));
    }
}
