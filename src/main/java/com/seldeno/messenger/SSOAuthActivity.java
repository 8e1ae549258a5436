/*
 * Runs a single-sign-on login, or a sign-out redirect, in a Custom Tab and hands the outcome back
 * through finishWithResult. IntentFactory builds the launch intent, and onCreate copies its extras
 * once into AuthViewModel, whose values live in a SavedStateHandle and so survive recreation. Each
 * onResume acts on the in-progress flag. When the flag is clear it is set and the tab is opened;
 * on the next resume, after the browser hands control back, it is cleared and the login callback
 * or sign-out is handled. onNewIntent replaces the intent so that this resume sees the redirect
 * URI.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelLazy;

import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.SSOController;
import com.amsconnectapp.messenger.R;

import androidx.browser.customtabs.CustomTabsIntent;
import kotlin.Lazy;
import kotlin.jvm.internal.Reflection;
import unnamed.ServerApi;

public final class SSOAuthActivity extends BaseActivity implements AuthHost {

   /**
    * Created on the first getValue and scoped to this activity's ViewModelStore, so the same
    * AuthViewModel comes back after a configuration change.
    */
   private final Lazy viewModel;

   /**
    * Shared builder for the two launch intents; its constructor is private, so callers outside
    * this class go through this instance.
    */
   public static final IntentFactory companion = new IntentFactory();

   public SSOAuthActivity() {
      // Both suppliers are called lazily; the activity's default factory is what gives
      // AuthViewModel its SavedStateHandle constructor argument.
      this.viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(AuthViewModel.class), new ViewModelStoreProvider(this), new ViewModelFactoryProvider(this));
   }

   private final void handleLoginRedirect() {
      // Cleared first so that a later resume starts a fresh login instead of handling this return
      // a second time.
      getViewModel().setAuthInProgress(false);
      Intent intent = this.getIntent();
      Uri data = intent.getData();
      // With no URI the activity resumed without a redirect, and it finishes with RESULT_OK and no
      // extras.
      if (data != null) {
         SSOController.handleLoginCallback(this, data, new SSOController.Callback() {
            @Override
            public void onLoginResult(String userId, String auth, String error) {
               if (userId != null) {
                  // Success returns the user id, the new auth and the auth cookie value captured
                  // in onCreate before the login began; an error string or neither yields result
                  // code 3.
                  SSOAuthActivity.this.finishWithResult(2, "EXTRA_LOGIN_USER_ID", userId, "EXTRA_LOGIN_AUTH", auth, "EXTRA_LOGIN_PREV_AUTH_VALUE", SSOAuthActivity.this.getViewModel().getPreviousAuthValue());
               } else if (error != null) {
                  SSOAuthActivity.this.finishWithResult(3, "EXTRA_LOGIN_ERROR", error);
               } else {
                  SSOAuthActivity.this.finishWithResult(3);
               }
            }
         });
      } else {
         this.finishWithResult(RESULT_OK);
      }
   }

   private final void handleLogout() {
      this.getViewModel().setAuthInProgress(false);
      String userId = this.getViewModel().getUserId();
      // Sign-out is requested even when the user id is null; only the result extras depend on it.
      ServerApi.signOutUser(this, userId);
      if (userId != null) {
         this.finishWithResult(RESULT_OK, "EXTRA_LOGOUT_USER_ID", userId);
      } else {
         this.finishWithResult(RESULT_OK);
      }
   }

   private final AuthViewModel getViewModel() {
      return (AuthViewModel)this.viewModel.getValue();
   }

   private final void openCustomTab(String url) {
      CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
      builder.setToolbarColor(ContextCompat.getColor(this, R.color.bar_tint));
      builder.setNavigationBarColor(ContextCompat.getColor(this, R.color.seldeno_dark_tint));
      builder.setShowTitle(true);
      CustomTabsIntent customTabsIntent = builder.build();
      customTabsIntent.launchUrl(this, Uri.parse(url));
   }

   private final void startLoginFlow() {
      // The flag is set before the tab opens so that the next onResume, after the browser returns,
      // takes the handling branch instead of opening another tab.
      this.getViewModel().setAuthInProgress(true);
      this.openCustomTab(this.getViewModel().getRequestUrl());
   }

   private final void startRedirectFlow() {
      this.getViewModel().setAuthInProgress(true);
      this.openCustomTab(this.getViewModel().getRedirectUrl());
   }

   @Override
   public boolean isAddingAccount() {
      return false;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // If the base class already finished the activity, no state is set up.
      if (this.isFinishing()) {
         return;
      }

      // Extras are read only on a fresh start; on recreation the values are already in the
      // SavedStateHandle and must not be overwritten.
      if (savedInstanceState == null) {
         int urlMissing;
         String extraUrl;
         urlMissing = 0;
         // A missing EXTRA_LOGIN reads as false, which selects the sign-out redirect mode.
         this.getViewModel().setLogin(this.getIntent().getBooleanExtra("EXTRA_LOGIN", false));
         boolean login = this.getViewModel().isLogin();
         if (login) {
            AuthViewModel model = this.getViewModel();
            extraUrl = this.getIntent().getStringExtra("EXTRA_REQUEST_URL");
            if (extraUrl == null) {
               extraUrl = "";
            }

            model.setRequestUrl(extraUrl);
            // Captured before the login page runs, so it holds the cookie value from before this
            // login.
            this.getViewModel().setPreviousAuthValue(ServerApi.getAuthCookieValue());
            // A missing extra was turned into an empty string above, so both missing and empty
            // URLs set urlMissing to 1 and reach finish() after the log line.
            if (this.getViewModel().getRequestUrl().length() == 0) {
               urlMissing = 1;
            }

            if (urlMissing == 0) {
               return;
            }

            LogHelper.logDebug("SSOAuthActivity", "Request url not found");
         } else {
            AuthViewModel model = this.getViewModel();
            extraUrl = this.getIntent().getStringExtra("EXTRA_REDIRECT_URL");
            if (extraUrl == null) {
               extraUrl = "";
            }

            model.setRedirectUrl(extraUrl);
            // Null when the redirect intent was built without a user id.
            this.getViewModel().setUserId(this.getIntent().getStringExtra("EXTRA_USER_ID"));
            if (this.getViewModel().getRedirectUrl().length() == 0) {
               urlMissing = 1;
            }

            if (urlMissing == 0) {
               return;
            }

            LogHelper.logDebug("SSOAuthActivity", "Redirect url not found");
         }

         this.finish();
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Replacing the intent lets handleLoginRedirect read the redirect URI through getIntent() on
      // the following onResume.
      this.setIntent(intent);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Four cases: login or sign-out, each either starting the tab (flag clear) or handling the
      // return (flag set).
      if (this.getViewModel().isLogin()) {
         if (!this.getViewModel().isAuthInProgress()) {
            this.startLoginFlow();
         } else {
            this.handleLoginRedirect();
         }
      } else if (!this.getViewModel().isAuthInProgress()) {
         this.startRedirectFlow();
      } else {
         this.handleLogout();
      }
   }

   /**
    * Every value is kept in the SavedStateHandle under a string key, so it outlives recreation of
    * the activity; unset keys read as false for the flags, an empty string for the URLs and null
    * for the auth value and user id.
    */
   public static final class AuthViewModel extends ViewModel {
      private final SavedStateHandle state;

      public AuthViewModel(SavedStateHandle state) {
         super();
         this.state = state;
      }

      public final boolean isAuthInProgress() {
         Object value = this.state.get("authInProgress");
         Boolean inProgress = (Boolean)value;
         return inProgress != null ? inProgress.booleanValue() : false;
      }

      public final boolean isLogin() {
         Boolean login = (Boolean)this.state.get("isLogin");
         return login != null ? login.booleanValue() : false;
      }

      public final String getPreviousAuthValue() {
         return (String)this.state.get("previousAuthValue");
      }

      public final String getRedirectUrl() {
         String url = (String)this.state.get("redirectUrl");
         return url != null ? url : "";
      }

      public final String getRequestUrl() {
         String url = (String)this.state.get("requestUrl");
         return url != null ? url : "";
      }

      public final String getUserId() {
         return (String)this.state.get("userID");
      }

      public final void setAuthInProgress(boolean inProgress) {
         this.state.set("authInProgress", inProgress);
      }

      public final void setLogin(boolean isLogin) {
         this.state.set("isLogin", isLogin);
      }

      public final void setPreviousAuthValue(String value) {
         this.state.set("previousAuthValue", value);
      }

      public final void setRedirectUrl(String value) {
         this.state.set("redirectUrl", value);
      }

      public final void setRequestUrl(String value) {
         this.state.set("requestUrl", value);
      }

      public final void setUserId(String userId) {
         this.state.set("userID", userId);
      }
   }

   public static final class IntentFactory {
      private IntentFactory() {
      }

      /**
       * The user id extra is put only when non-null, so onCreate then stores null and the sign-out
       * result carries no EXTRA_LOGOUT_USER_ID.
       */
      public final Intent createRedirectIntent(Context context, String redirectUrl, String userId) {
         Intent intent = new Intent(context, SSOAuthActivity.class);
         intent.putExtra("EXTRA_LOGIN", false);
         intent.putExtra("EXTRA_REDIRECT_URL", redirectUrl);
         if (userId != null) {
            intent.putExtra("EXTRA_USER_ID", userId);
         }

         return intent;
      }

      public final Intent createRequestIntent(Context context, String requestUrl) {
         Intent intent = new Intent(context, SSOAuthActivity.class);
         intent.putExtra("EXTRA_LOGIN", true);
         intent.putExtra("EXTRA_REQUEST_URL", requestUrl);
         return intent;
      }
   }
}
