/*
 * Builds the server URL that starts a SAML single sign-on and interprets the app callback URI the
 * browser returns to. buildSsoUrl adds query flags asking the server for a secret auth key.
 * handleLoginCallback then reads the URI host as a command and reports the outcome through
 * Callback.onLoginResult exactly once per call. It stores any cookie the server sent before
 * reporting success.
 */
package com.seldeno.messenger.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.seldeno.messenger.data.models.HCInstitution;
import com.amsconnectapp.messenger.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppStartup;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ServerApi;

public final class SSOController {

    /**
     * Shared instance; both operations are static, so callers do not need it.
     */
    public static final SSOController INSTANCE = new SSOController();

    public interface Callback {
        /**
         * Called with the results of a login attempt.
         * user will be non-null if the login succeeded. Otherwise an error
         * string will be given.
         */
        void onLoginResult(String userName, String authKey, String err);
    }

    private SSOController() {
    }

    /**
     * Builds an SSO URL for logging in through SSO.
     */
    public static final String buildSsoUrl(HCInstitution institution, boolean addAccount) {
        Intrinsics.checkNotNullParameter(institution, "institution");
        AppStartup env = AppStartup.getInstance();
        // For an institution id 42, the result is the base URL followed by
        // saml/login/42?request_sso_secret_auth_key=true, with &additional=true appended when
        // addAccount is set.
        String ret = env.getBaseUrl()+"saml/login/"+institution.get_id();
        List<String> params = new ArrayList<String>();
        params.add("request_sso_secret_auth_key=true");
        if (addAccount)
            params.add("additional=true");
        ret = ret+"?"+TextUtils.join("&",params);
        LogHelper.logDebug("SSOController", "SSO URL: "+ret);
        return ret;
    }

    /**
     * Converts an sso callback URL into user information.
     *
     * @param uri The sso callback uri
     */
    public static final void handleLoginCallback(Context context, Uri uri, final Callback callback) {
        // Each null argument is rejected with an exception before any other work.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(callback, "callback");
        
        String command = uri.getHost();
        if (command != null) {
            if (command.equals("login")) {
                String user = uri.getQueryParameter("user");
                if (user != null) {
                    // The auth key may be absent, in which case a null authKey is reported
                    // alongside the user.
                    String authKey = uri.getQueryParameter("sso_secret_auth_key");

                    // Set the cookie for auth
                    String cookies = uri.getQueryParameter("set_cookie");
                    if (cookies != null && !cookies.isEmpty()) {
                        WebViewCookieHandler cookieManager = ServerApi.getCookieManager();
                        AppStartup env = AppStartup.getInstance();
                        // The raw set_cookie value is stored against the base URL before the
                        // success callback runs.
                        cookieManager.putCookie(env.getBaseUrl(), cookies);
                    }

                    callback.onLoginResult(user,authKey, null);
                    return;
                }
            } else if (command.equals("error")) {
                String errorMessage = uri.getQueryParameter("message");
                if (errorMessage == null)
                    errorMessage = context.getString(R.string.sso_controller_login_error);
                callback.onLoginResult(null, null, errorMessage);
                return;
            }
            // Unknown command, or a login without a user
            String err = context.getString(R.string.sso_controller_unrecognized_error, command);
            callback.onLoginResult(null, null, err);
            return;
        }
        // A URI with no host gets the generic login error.
        callback.onLoginResult(null, null, context.getString(R.string.sso_controller_login_error));
    }
}
