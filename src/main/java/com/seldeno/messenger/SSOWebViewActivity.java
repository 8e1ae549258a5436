/*
 * Runs a single-sign-on login for one institution inside an in-app WebView and reports the outcome
 * through finishWithResult. onCreate looks up the institution from EXTRA_IID, configures the
 * WebView and loads the URL that SSOController builds from the institution and the
 * additional-login flag. SsoWebViewClient watches each navigation: a URI with the ssoams scheme is
 * kept out of the WebView and passed to handleSsoUri, which turns the callback into a result code
 * and extras. An SSL error ends the activity at once with an error result, and previousAuthValue
 * is carried across recreation in the saved instance state.
 */
package com.seldeno.messenger;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.util.Assertions;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.SSOController;
import com.amsconnectapp.messenger.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import unnamed.SessionManager;
import unnamed.ServerApi;

public class SSOWebViewActivity extends BaseActivity implements AuthHost {

   private static final String EXTRA_ADDING_ACCOUNT = "EXTRA_ADDING_ACCOUNT";

   private static final String EXTRA_ADDITIONAL_LOGIN = "EXTRA_ADDITIONAL_LOGIN";

   private static final String EXTRA_IID = "EXTRA_IID";

   /**
    * Read from the intent in onCreate and reported through isAddingAccount.
    */
   private boolean addingAccount;

   /**
    * Passed to buildSsoUrl, and decides whether the current auth cookie is captured on first
    * create.
    */
   private boolean additionalLogin;

   private HCInstitution institution;

   /**
    * Auth cookie value from before this login; set only for an additional login or restored from
    * saved state, otherwise null.
    */
   private String previousAuthValue;

   private ProgressBar progressBar;

   private WebView webView;


   public static Intent createIntent(Context context, String iid, boolean addingAccount, boolean additionalLogin) {
      Intent intent = new Intent(context, SSOWebViewActivity.class);
      intent.putExtra(EXTRA_IID, iid);
      intent.putExtra(EXTRA_ADDING_ACCOUNT, addingAccount);
      intent.putExtra(EXTRA_ADDITIONAL_LOGIN, additionalLogin);
      return intent;
   }

   private void handleSsoUri(Uri uri) {
      SSOController.handleLoginCallback(this, uri, new SSOController.Callback() {
         @Override
         public void onLoginResult(String userId, String auth, String error) {
            if (userId != null) {
               // Success returns the user id, the new auth and the pre-login cookie value; an
               // error string or neither yields result code 3.
               SSOWebViewActivity.this.finishWithResult(2, "EXTRA_LOGIN_USER_ID", userId, "EXTRA_LOGIN_AUTH", auth, "EXTRA_LOGIN_PREV_AUTH_VALUE", SSOWebViewActivity.this.previousAuthValue);
            } else if (error != null) {
               SSOWebViewActivity.this.finishWithResult(3, "EXTRA_LOGIN_ERROR", error);
            } else {
               SSOWebViewActivity.this.finishWithResult(3);
            }
         }
      });
   }

   private void loadAuthUrl() {
      String url = SSOController.buildSsoUrl(this.institution, this.additionalLogin);
      this.webView.loadUrl(url);
   }

   @Override
   public boolean isAddingAccount() {
      return this.addingAccount;
   }

   @Override
   @SuppressLint("SetJavaScriptEnabled")
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LogHelper.logDebug("SSOWebViewActivity", "onCreate: %s", new Object[]{this});
      // If the base class already finished the activity, nothing is set up.
      if (this.isFinishing()) {
         return;
      }

      Intent intent = this.getIntent();
      String iid = intent.getStringExtra(EXTRA_IID);
      // Without the extra, institution stays null and the activity finishes just below.
      if (iid != null) {
         this.institution = HCInstitution.getInstitution(iid);
      }

      HCInstitution currentInstitution = this.institution;
      if (currentInstitution == null) {
         LogHelper.logDebug("SSOWebViewActivity", "Institution not found");
         this.finish();
      } else {
         // The assertion expects an institution without shared SSO authentication.
         Assertions.assertTrue(!currentInstitution.isSSOSharedAuthentication(), "use sso auth activity");
         this.addingAccount = intent.getBooleanExtra(EXTRA_ADDING_ACCOUNT, false);
         boolean additional = intent.getBooleanExtra(EXTRA_ADDITIONAL_LOGIN, false);
         this.additionalLogin = additional;
         // On recreation the saved value wins; on first create the cookie is read only for an
         // additional login, so a plain login leaves it null.
         if (savedInstanceState != null) {
            this.previousAuthValue = savedInstanceState.getString("SAVED_PREVIOUS_AUTH_VALUE");
         } else if (additional) {
            this.previousAuthValue = ServerApi.getAuthCookieValue();
         }

         SessionManager currentStore = SessionManager.getCurrent();
         boolean screenshotDisabled;
         // With no current session, screenshots stay allowed.
         if (currentStore != null) {
            screenshotDisabled = currentStore.isScreenshotDisabled();
         } else {
            screenshotDisabled = false;
         }

         if (screenshotDisabled) {
            // FLAG_SECURE keeps the login page out of screenshots and the recent-apps preview.
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
         }

         this.setContentView(R.layout.sso_web_view);
         this.setupToolbar(this.institution.getName(), true);
         this.webView = (WebView)this.findViewById(R.id.webView);
         this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
         WebSettings settings = this.webView.getSettings();
         // JavaScript is enabled while file URLs are denied access to other origins and to other
         // files.
         settings.setJavaScriptEnabled(true);
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            settings.setSaveFormData(false);
         }

         // The app's own user agent string is sent to the SSO pages.
         settings.setUserAgentString(ServerApi.getUserAgent(this));
         settings.setAllowUniversalAccessFromFileURLs(false);
         settings.setAllowFileAccessFromFileURLs(false);
         this.webView.setWebViewClient(new SsoWebViewClient());
         this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
               // The bar is shown for any progress under 100 and hidden once it reaches 100; for
               // example 40 shows it and 100 hides it.
               if (newProgress < 100 && SSOWebViewActivity.this.progressBar.getVisibility() == View.GONE) {
                  SSOWebViewActivity.this.progressBar.setVisibility(View.VISIBLE);
               }

               SSOWebViewActivity.this.progressBar.setProgress(newProgress);
               if (newProgress >= 100 && SSOWebViewActivity.this.progressBar.getVisibility() == View.VISIBLE) {
                  SSOWebViewActivity.this.progressBar.setVisibility(View.GONE);
               }
            }
         });
         this.loadAuthUrl();
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.setIntent(intent);
      // Restarts the login from the institution and flag already held in fields; the new intent's
      // extras are not read.
      if (intent != null) {
         this.loadAuthUrl();
      }

   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      LogHelper.logDebug("SSOWebViewActivity", "onSaveInstanceState: %s", new Object[]{this});
      // Keeps the pre-login cookie value so a recreated activity can still return it on success.
      outState.putString("SAVED_PREVIOUS_AUTH_VALUE", this.previousAuthValue);
   }

   private class SsoWebViewClient extends WebViewClient {

      @Override
      public void onPageFinished(WebView view, String url) {
         try {
            // UTF-8 is always supported; the catch only satisfies the checked exception.
            LogHelper.logDebug("SSOWebViewActivity", "onPageFinished = %s", new Object[]{URLDecoder.decode(url, "UTF-8")});
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }

      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         LogHelper.logDebug("SSOWebViewActivity", "onReceivedError: %d %s %s", new Object[]{error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString()});
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
         LogHelper.logDebug("SSOWebViewActivity", "onReceivedSslError: %s", new Object[]{error.toString()});
         // The load is cancelled rather than allowed to proceed, and the activity ends with result
         // code 3 and the error text.
         handler.cancel();
         SSOWebViewActivity.this.finishWithResult(3, "EXTRA_LOGIN_ERROR", error.toString());

      }

      @Override
      @TargetApi(24)
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         // The request-based overload delegates to the string form so both versions apply the same
         // scheme check.
         return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         Uri uri = Uri.parse(url);
         // The ssoams scheme marks the login callback: returning true stops the WebView from
         // loading it and the URI goes to SSOController; any other URL returns false and loads
         // normally.
         if ("ssoams".equals(uri.getScheme())) {
            SSOWebViewActivity.this.handleSsoUri(uri);
            return true;
         } else {
            return false;
         }
      }
   }
}
