/*
 * Runs the app's boot and login flow. onCreate reads the extras written by the nested
 * IntentFactory, sets the toolbar title and logo, and on first creation shows one fragment screen
 * chosen by the numeric action extra. Login paths clear cookies first, then show the login screen
 * or launch an SSO activity. That activity's result comes back through onActivityResult, which may
 * refresh the session and pass the JSON to the navigator. The flags set once in onCreate are read
 * later by the navigator calls, the SSO launches and back handling.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldeno.messenger.data.models.HCAccount;
import com.seldeno.messenger.data.models.HCAppAction;
import com.seldeno.messenger.data.models.HCInstitution;
import com.seldeno.messenger.ui.BaseDialogFragment;
import com.seldeno.messenger.util.BiometricUtils;
import com.seldeno.messenger.util.LogHelper;
import com.seldeno.messenger.util.PasscodeTimer;
import com.seldeno.messenger.util.SSOController;
import com.seldeno.messenger.util.WebViewCookieHandler;
import com.amsconnectapp.messenger.R;

import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.ActionDispatcher;
import unnamed.ApiCallback;
import unnamed.ApiCallbacks;
import unnamed.BaseFragment;
import unnamed.BiometricsFragments;
import unnamed.CellPhoneVerificationFragment;
import unnamed.CreatePasswordFragment;
import unnamed.SessionManager;
import unnamed.DataStoreFragments;
import unnamed.EmailFragments;
import kotlin.TuplesKt;
import unnamed.LoginScreens;
import kotlin.collections.MapsKt;
import unnamed.PasscodeFragment;
import unnamed.RegistrationFragments;
import unnamed.ServerApi;
import unnamed.SsoAccountFragments;
import unnamed.SsoInstitutionFragments;
import unnamed.SsoLoginFragments;
import unnamed.SyncFragments;
import unnamed.TosFragments;

public final class BootRootActivity
  extends BaseActivity
  implements AuthHost
{
  /**
   * Single entry point for building intents; each builder writes the EXTRA_ACTION code that
   * onCreate's switch maps to a screen.
   */
  public static final IntentFactory Companion = new IntentFactory();
  /**
   * Set from the intent; it also forces switchingAccounts on, makes canGoBack always true and is
   * passed to every navigator call.
   */
  private boolean addingAccount;
  /**
   * Read only when an UNLOCK passcode finishes, to route onward instead of finishing.
   */
  private boolean switchToMain;
  /**
   * Null until onCreate calls setContentView, which is why showLoginScreen checks it before
   * animating.
   */
  private ViewGroup fragmentContainer;
  /**
   * True when either the switching or the adding extra is set; passed to the SSO URL builder and
   * the web view intent.
   */
  private boolean switchingAccounts;
  private boolean passcodeFlow;
  
  /**
   * Always shows the title; a null message gives a title-only dialog under the same tag
   * showAltLoginError uses.
   */
  private final void showLoginErrorDialog(String message)
  {
    BaseDialogFragment dialog = new BaseDialogFragment();
    dialog.setTitle(getString(R.string.sso_controller_login_error));
    if (message != null) {
      dialog.setMessage(message);
    }
    dialog.show(getSupportFragmentManager(), "error-dialog");
  }
  
  /**
   * Refreshes the session for userId using the previous auth value; the callback ignores the reply
   * once the activity is inactive.
   */
  private final void requestLogin(String userId, final String authValue, String previousAuthValue)
  {
    ServerApi.forUser(null).refreshSession(this, true, userId, previousAuthValue, new ApiCallback()
    {
      @Override
      public void apiRequestFailed(Exception exception)
      {
        ApiCallbacks.apiRequestFailed(this, exception);
      }
      
      @Override
      public void apiRequestSucceeded(Object result)
      {
        ApiCallbacks.apiRequestSucceeded(this, result);
      }
      
      @Override
      public final void onResponse(ServerApi.ApiResponse response, Exception exception)
      {
        // JSONObject.put can throw the checked JSONException; the catch passes it on unchanged
        // through rethrow so onResponse need not declare it.
        try
        {
          if (BootRootActivity.this.isActive())
          {
            if (response != null)
            {
              // The response JSON is changed in place: the auth value is nested as secret_auth.key
              // before login processing sees it.
              JSONObject jsonObject = response.getJson();
              // Attach the SSO auth value so the login can be completed with it
              if (authValue != null) {
                jsonObject.put("secret_auth", new JSONObject(MapsKt.mapOf(TuplesKt.to("key", authValue))));
              }
              onLoginResponse(jsonObject);
            }
            else
            {
              // A null response means the refresh failed, so the exception goes to the
              // alternative-login error dialog.
              showAltLoginError(exception);
            }
          }
        }
        catch (Throwable throwable)
        {
          throw rethrow(throwable);
        }
      }
      
      // Rethrows any throwable without declaring it
      @SuppressWarnings("unchecked")
      private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
      {
        throw (T) thrown;
      }
    });
  }
  
  /**
   * Replaces the container with the base login screen and may push one SSO fragment over it. A
   * non-empty institutionId takes priority over the account; the extra fragment is pushed only if
   * that institution exists and has SSO enabled.
   */
  private final void showLoginScreen(HCAccount account, String emailAddress, String institutionId, boolean animate)
  {
    LogHelper.logDebug("BootRootActivity", "continueShowLoginScreen");
    replaceFragment(LoginScreens.Companion.newInstance(account, emailAddress), false);
    BaseFragment loginFragment;
    if (institutionId != null && institutionId.length() != 0)
    {
      HCInstitution institution = HCInstitution.getInstitution(institutionId);
      if (institution != null && institution.isSSOEnabled())
      {
        loginFragment = SsoInstitutionFragments.Companion.newInstance(institutionId);
        pushFragment(loginFragment, 0, true);
      }
    }
    else if (account != null)
    {
      HCInstitution institution = account.getInstitution();
      // An account with no institution, or with SSO off, gets SsoAccountFragments (null
      // institution and email); only an SSO-enabled institution gets SsoLoginFragments.
      loginFragment = (institution != null ? !institution.isSSOEnabled() : true)
          ? SsoAccountFragments.Companion.newInstance(account, null, null)
          : SsoLoginFragments.Companion.newInstance(account);
      pushFragment(loginFragment, 0, true);
    }
    // Drops the container to fully transparent, then animates it back to opaque so the new screen
    // fades in.
    if (animate)
    {
      ViewGroup container = fragmentContainer;
      if (container != null) {
        container.setAlpha(0.0F);
      }
      ViewGroup animatedContainer = fragmentContainer;
      if (animatedContainer != null)
      {
        ViewPropertyAnimator animator = animatedContainer.animate();
        if (animator != null) {
          animator.alpha(1.0F);
        }
      }
    }
  }
  
  /**
   * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
   * request.
   */
  private final void requestNotificationPermission()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.POST_NOTIFICATIONS" }, 201);
    }
  }
  
  private final void showSsoAccountLogin(HCAccount account, HCInstitution institution, String emailAddress)
  {
    pushFragment(SsoAccountFragments.Companion.newInstance(account, institution, emailAddress), 1, true);
  }
  
  /**
   * Uses request code 200, the same as startSsoAuth, so onActivityResult handles both SSO routes
   * the same way.
   */
  private final void startSsoWebView(HCInstitution institution)
  {
    startActivityForResult(SSOWebViewActivity.createIntent(this, institution.get_id(), addingAccount, switchingAccounts), 200);
  }
  
  private final void startSsoAuth(HCInstitution institution)
  {
    // The URL depends on switchingAccounts, so it differs when adding or switching accounts.
    String url = SSOController.buildSsoUrl(institution, switchingAccounts);
    startActivityForResult(SSOAuthActivity.companion.createRequestIntent(this, url), 200);
  }
  
  private final void checkNotificationPermission()
  {
    // Requests the permission only on Android 13+ and only when it is not already granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
    {
      LogHelper.logWarn("BootRootActivity", "Permission for notification is denied", null);
      requestNotificationPermission();
    }
  }
  
  /**
   * Shows the biometrics screen for action 8 (createBiometricsIntent).
   */
  private final void showSetupFragment(String dataStoreId)
  {
    replaceFragment(BiometricsFragments.Companion.newInstance(dataStoreId), false);
  }
  
  private final void showRegistrationFragment(String emailAddress, String institutionName)
  {
    replaceFragment(RegistrationFragments.Companion.newInstance(emailAddress, institutionName), false);
  }
  
  private final void showVerifyFragment(String token, String userId, boolean resetPassword)
  {
    replaceFragment(CreatePasswordFragment.Companion.newInstance(token, userId, resetPassword), false);
  }
  
  private final void showTosFragment(String tosUrl)
  {
    replaceFragment(TosFragments.Companion.newInstance(tosUrl), false);
  }
  
  private final void showPasscodeSetup(String dataStoreId)
  {
    replaceFragment(PasscodeFragment.Companion.newSimpleInstance(dataStoreId, PasscodeFragment.PasscodeUsage.SETUP), false);
  }
  
  private final void showPasscodeUnlock(String dataStoreId)
  {
    replaceFragment(PasscodeFragment.Companion.newSimpleInstance(dataStoreId, PasscodeFragment.PasscodeUsage.UNLOCK), false);
  }
  
  private final void showPasscodeFragment(String dataStoreId, PasscodeFragment.PasscodeUsage usage)
  {
    replaceFragment(PasscodeFragment.Companion.newSimpleInstance(dataStoreId, usage), false);
  }
  
  private final void showDataStoreFragment(String dataStoreId)
  {
    replaceFragment(DataStoreFragments.Companion.newInstance(dataStoreId), false);
  }
  
  private final void showSyncFragment(String dataStoreId)
  {
    replaceFragment(SyncFragments.Companion.newInstance(dataStoreId), false);
  }
  
  /**
   * Shows the cell phone verification screen for action 11 (createVerifyIntent).
   */
  private final void showAccountFragment(String dataStoreId)
  {
    replaceFragment(CellPhoneVerificationFragment.Companion.newInstance(dataStoreId), false);
  }
  
  private final void showAltLoginError(Exception exception)
  {
    // Hides the progress indicator before the dialog so it does not stay up behind the error.
    hideProgress();
    BaseDialogFragment dialog = new BaseDialogFragment();
    dialog.setTitle(getString(R.string.sso_controller_alt_login_error));
    if (exception != null) {
      dialog.setMessage(exception.getLocalizedMessage());
    }
    dialog.show(getSupportFragmentManager(), "error-dialog");
  }
  
  private final void onLoginResponse(JSONObject jsonObject)
  {
    processLoginJson(jsonObject);
  }
  
  /**
   * Reached when an SSO activity returns no usable login; it only clears cookies, with no
   * completion callback.
   */
  private final void skipLogin()
  {
    ServerApi.getCookieManager().clearCookies(false, null);
  }
  
  private final void showLoginErrorAfterCallback(final String message)
  {
    // The dialog waits until the cookies are cleared and is skipped if the activity is no longer
    // active.
    ServerApi.getCookieManager().clearCookies(false, new WebViewCookieHandler.Callback()
    {
      @Override
      public final void onComplete()
      {
        if (BootRootActivity.this.isActive()) {
          showLoginErrorDialog(message);
        }
      }
    });
  }
  
  private final void requestLoginAfterCallback(final String userId, final String authValue, final String previousAuthValue)
  {
    // The session refresh starts only after the cookie clear completes, and only if the activity
    // is still active.
    ServerApi.getCookieManager().clearCookies(false, new WebViewCookieHandler.Callback()
    {
      @Override
      public final void onComplete()
      {
        if (BootRootActivity.this.isActive()) {
          requestLogin(userId, authValue, previousAuthValue);
        }
      }
    });
  }
  
  public final void onStoreSelected(SessionManager dataStore)
  {
    getNavigator().handleSwitchResult(dataStore, addingAccount);
  }
  
  /**
   * Two modes. When started for a result, it sets OK if there is no exception, otherwise CANCELED,
   * then finishes. Otherwise SETUP hands off to checkAndLaunch without finishing, UNLOCK with
   * switchToMain routes onward, and plain UNLOCK records the pause time, then finishes. Other
   * usages such as CHANGE or DISABLE return and leave the activity open.
   */
  public final void onPasscodeFinished(PasscodeFragment fragment, SessionManager dataStore, Exception exception)
  {
    if (getCallingActivity() == null)
    {
      if (fragment.getUsage() == PasscodeFragment.PasscodeUsage.SETUP)
      {
        getNavigator().checkAndLaunch(dataStore, addingAccount);
        return;
      }
      if (fragment.getUsage() != PasscodeFragment.PasscodeUsage.UNLOCK) {
        return;
      }
      if (switchToMain)
      {
        getNavigator().routeAfterAuth();
        return;
      }
      PasscodeTimer.INSTANCE.recordPause(this);
    }
    else
    {
      setResult(exception == null ? RESULT_OK : RESULT_CANCELED);
    }
    finish();
  }
  
  public final void processLoginJson(JSONObject jsonData)
  {
    getNavigator().onLoginSucceeded(jsonData, addingAccount);
  }
  
  public final void openStore(SessionManager dataStore, boolean checkSecurity)
  {
    getNavigator().launchAfterSecurity(dataStore, addingAccount, checkSecurity);
  }
  
  public final void openStoreWithFlag(SessionManager dataStore, boolean checkSecurity)
  {
    getNavigator().launchTargetOrFinish(dataStore, addingAccount, checkSecurity);
  }
  
  public final void goToMain()
  {
    getNavigator().routeAfterAuth();
  }
  
  /**
   * institution must be non-null. For SSO institutions with a known email, a stored account for
   * that email and institution goes to the SSO login fragment. This happens only if biometrics is
   * enabled for it and the device can authenticate. The non-short-circuit & evaluates both checks.
   */
  public final void handleAccountLogin(HCAccount account, HCInstitution institution, String emailAddress)
  {
    if (institution.isSSOEnabled())
    {
      if (emailAddress != null)
      {
        HCAccount warmAccount = AccountManager.getInstance().findAccount(emailAddress, institution.get_id());
        if (warmAccount != null)
        {
          String warmAccountId = warmAccount.get_id();
          if (BiometricUtils.isEnabledForUser(this, warmAccountId) & BiometricUtils.canAuthenticate(this))
          {
            pushFragment(SsoLoginFragments.Companion.newInstance(warmAccount), 1, true);
            return;
          }
        }
      }
      // With SSO, shared-authentication institutions go through the URL-based auth activity and
      // the rest through the web view; both report back with request code 200.
      if (institution.isSSOSharedAuthentication()) {
        startSsoAuth(institution);
      } else {
        startSsoWebView(institution);
      }
    }
    else if (emailAddress != null)
    {
      showSsoAccountLogin(account, institution, emailAddress);
    }
  }
  
  public final boolean getAddingAccount()
  {
    return addingAccount;
  }
  
  public final boolean getSwitchingAccounts()
  {
    return switchingAccounts;
  }
  
  public final void showEmailEntry(String emailAddress, boolean lookUp)
  {
    replaceFragment(EmailFragments.Companion.newInstance(emailAddress, lookUp), false);
  }
  
  /**
   * True with no current fragment or when adding an account. Otherwise only a passcode fragment
   * that is not unlocking allows back; for example, the login screen during a normal boot returns
   * false.
   */
  @Override
  public boolean canGoBack()
  {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    if (fragment == null) {
      return true;
    }
    if (addingAccount) {
      return true;
    }
    return fragment instanceof PasscodeFragment && ((PasscodeFragment) fragment).getUsage() != PasscodeFragment.PasscodeUsage.UNLOCK;
  }
  
  /**
   * Clears cookies before showing the login screen; the screen is built in the callback only if
   * the activity is still active. Any argument may be null.
   */
  public final void loginWithAccount(final HCAccount account, final String emailAddress, final String institutionId, final boolean animate)
  {
    ServerApi.getCookieManager().clearCookies(false, new WebViewCookieHandler.Callback()
    {
      @Override
      public final void onComplete()
      {
        if (BootRootActivity.this.isActive()) {
          showLoginScreen(account, emailAddress, institutionId, animate);
        }
      }
    });
  }
  
  /**
   * Handles only SSO request code 200. Result 2 with a user id clears cookies, then refreshes the
   * session, and result 3 clears them, then shows the error. Every other case, including 2 without
   * a user id, a cancel or missing extras, just clears cookies.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 200)
    {
      Bundle extras;
      if (data != null) {
        extras = data.getExtras();
      } else {
        extras = null;
      }
      if (extras != null) {
        if (resultCode == 2)
        {
          String userId = extras.getString("EXTRA_LOGIN_USER_ID");
          if (userId != null)
          {
            requestLoginAfterCallback(userId, extras.getString("EXTRA_LOGIN_AUTH"), extras.getString("EXTRA_LOGIN_PREV_AUTH_VALUE"));
            return;
          }
        }
        else if (resultCode == 3)
        {
          showLoginErrorAfterCallback(extras.getString("EXTRA_LOGIN_ERROR"));
          return;
        }
      }
      skipLogin();
    }
  }
  
  @Override
  public void onBackPressed()
  {
    // Back is swallowed while the current fragment is a BaseFragment that reports itself inactive;
    // no fragment, or a non-BaseFragment, uses the default back.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    BaseFragment currentFragment = fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
    if (currentFragment == null || currentFragment.isActive()) {
      super.onBackPressed();
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    String dataStoreId = getIntent().getStringExtra("EXTRA_DATA_STORE_ID");
    // A store id whose store is gone restarts the boot flow with no store and returns before any
    // layout is set.
    if (dataStoreId != null && SessionManager.get(dataStoreId) == null)
    {
      LogHelper.logDebug("BootRootActivity", "No data store for " + dataStoreId);
      getNavigator().startBootRoot(this, null, null);
      return;
    }
    // Stops here if the activity is already finishing, so no layout or fragment is built.
    if (isFinishing()) {
      return;
    }
    // From Android 12, non-system overlay windows are hidden while this window is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      getWindow().setHideOverlayWindows(true);
    }
    checkNotificationPermission();
    // A missing action defaults to 1, the login screen.
    int action = getIntent().getIntExtra("EXTRA_ACTION", 1);
    String accountId = getIntent().getStringExtra("EXTRA_ACCOUNT_ID");
    String emailAddress = getIntent().getStringExtra("EXTRA_EMAIL_ADDRESS");
    String institutionId = getIntent().getStringExtra("EXTRA_INSTITUTION_ID");
    boolean isAddingAccount = getIntent().getBooleanExtra("EXTRA_ADDING_ACCOUNT", false);
    boolean isSwitchingAccounts = getIntent().getBooleanExtra("EXTRA_SWITCHING_ACCOUNTS", false);
    boolean shouldSwitchToMain = getIntent().getBooleanExtra("EXTRA_SWITCH_TO_MAIN", false);
    String passcodeUsageName = getIntent().getStringExtra("EXTRA_PASSCODE_USAGE");
    String userId = getIntent().getStringExtra("EXTRA_USER_ID");
    String token = getIntent().getStringExtra("EXTRA_TOKEN");
    String tosUrl = getIntent().getStringExtra("EXTRA_TOS_URL");
    boolean resetPassword = getIntent().getBooleanExtra("EXTRA_IS_RESET_PASSWORD", false);
    String institutionName = getIntent().getStringExtra("EXTRA_INSTITUTION_NAME");
    PasscodeFragment.PasscodeUsage usage;
    if (passcodeUsageName != null) {
      // valueOf throws IllegalArgumentException for a name that is not a PasscodeUsage constant.
      usage = PasscodeFragment.PasscodeUsage.valueOf(passcodeUsageName);
    } else {
      usage = null;
    }
    addingAccount = isAddingAccount;
    switchToMain = shouldSwitchToMain;
    // Adding an account always counts as switching, so the SSO launches see the switching flag
    // too.
    switchingAccounts = isSwitchingAccounts | isAddingAccount;
    passcodeFlow = isAddingAccount | action == 7;
    String title;
    boolean hideLogo;
    // Picks the toolbar title and logo visibility. Action 2 gets the help title and action 8 the
    // biometrics title. Action 7 gets a title per usage and hides the logo, with no title for
    // UNLOCK. Other non-login actions get no title.
    if (action != 1)
    {
      if (action == 2)
      {
        title = getString(R.string.boot_help_toolbar_title);
        hideLogo = false;
      }
      else if (action == 7 && usage != null)
      {
        if (usage == PasscodeFragment.PasscodeUsage.SETUP) {
          title = getString(R.string.boot_passcode_setup_title);
        } else if (usage == PasscodeFragment.PasscodeUsage.CHANGE) {
          title = getString(R.string.boot_passcode_change_title);
        } else if (usage == PasscodeFragment.PasscodeUsage.DISABLE) {
          title = getString(R.string.boot_passcode_disable_title);
        } else {
          title = null;
        }
        hideLogo = true;
      }
      else
      {
        if (action != 8) {
          title = null;
        } else {
          title = getString(R.string.boot_biometrics_toolbar_title);
        }
        hideLogo = false;
      }
    }
    else if (!getIntent().getBooleanExtra("EXTRA_SHOW_LOGIN_TITLE", false))
    {
      title = null;
      hideLogo = false;
    }
    else if (!addingAccount)
    {
      HCAccount account;
      if (accountId != null && (account = AccountManager.getInstance().getAccount(accountId)) != null)
      {
        title = account.getFullName();
        hideLogo = true;
      }
      else
      {
        title = null;
        hideLogo = false;
      }
    }
    else
    {
      title = getString(R.string.boot_add_account_title);
      hideLogo = true;
    }
    if (SessionManager.getCurrent() != null)
    {
      SessionManager currentStore = SessionManager.getCurrent();
      // Block screenshots for stores that require it
      if (currentStore.isScreenshotDisabled()) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
      }
    }
    setContentView(R.layout.boot_root);
    setupToolbar(title, hideLogo);
    fragmentContainer = (ViewGroup) findViewById(R.id.fragment_container);
    // A toolbar title makes the app bar visible and removes the spacer view that takes its place.
    if (title != null)
    {
      View appBar = findViewById(R.id.cureatr_app_bar_layout);
      if (appBar != null) {
        appBar.setVisibility(View.VISIBLE);
      }
      View spacer = findViewById(R.id.boot_root_spacer_view);
      if (spacer != null) {
        spacer.setVisibility(View.GONE);
      }
    }
    if (hideLogo)
    {
      View logo = findViewById(R.id.boot_logo);
      if (logo != null) {
        logo.setVisibility(View.GONE);
      }
    }
    // Runs only on first creation; after a recreation the fragment manager keeps the screens
    // already shown.
    if (savedInstanceState == null)
    {
      LogHelper.logDebug("BootRootActivity", "boot action: %d", action);
      switch (action)
      {
      case 1: 
        loginWithAccount(AccountManager.getInstance().getAccount(accountId), emailAddress, institutionId, false);
        break;
      case 2: 
        showRegistrationFragment(emailAddress, institutionName);
        break;
      case 3: 
        // Actions 3 to 8 and 11 all need a store id and throw IllegalStateException without one;
        // action 7 also needs a usage.
        if (dataStoreId == null) {
          throw new IllegalStateException("data store not set");
        }
        showSyncFragment(dataStoreId);
        break;
      case 4: 
        if (dataStoreId == null) {
          throw new IllegalStateException("data store not set");
        }
        showDataStoreFragment(dataStoreId);
        break;
      case 5: 
        if (dataStoreId == null) {
          throw new IllegalStateException("data store not set");
        }
        showPasscodeSetup(dataStoreId);
        break;
      case 6: 
        if (dataStoreId == null) {
          throw new IllegalStateException("data store not set");
        }
        showPasscodeUnlock(dataStoreId);
        break;
      case 7: 
        if (dataStoreId == null) {
          throw new IllegalStateException("data store not set");
        }
        if (usage == null) {
          throw new IllegalStateException("usage not set");
        }
        showPasscodeFragment(dataStoreId, usage);
        break;
      case 8: 
        if (dataStoreId == null) {
          throw new IllegalStateException("data store not set");
        }
        showSetupFragment(dataStoreId);
        break;
      case 9: 
        // A reset link needs both token and user id; if either is missing it falls back to the
        // plain login screen.
        if (token != null && userId != null)
        {
          showVerifyFragment(token, userId, resetPassword);
          break;
        }
        loginWithAccount(null, null, null, false);
        break;
      case 10: 
        // Without a URL, action 10 shows no fragment.
        if (tosUrl != null) {
          showTosFragment(tosUrl);
        }
        break;
      case 11: 
        if (dataStoreId == null) {
          throw new IllegalStateException("data store not set");
        }
        showAccountFragment(dataStoreId);
        break;
      default: 
        // Any code outside 1 to 11 throws, so every builder in IntentFactory must use one of the
        // handled codes.
        throw new RuntimeException("Unknown boot action");
      }
    }
  }
  
  @Override
  protected void onResume()
  {
    // The pending action is cleared before it is handled, so it runs only once even if onResume
    // fires again.
    super.onResume();
    ActionDispatcher dispatcher = ActionDispatcher.getInstance();
    String pendingAction = dispatcher.getPendingAction();
    if (pendingAction != null && pendingAction.length() != 0)
    {
      dispatcher.setPendingAction(null);
      handleAppAction(pendingAction);
    }
  }
  
  /**
   * Only instance is Companion, since the constructor is private. Most builders set NEW_TASK; the
   * help and passcode intents do not, and unlock sets it only when switchToMain is true.
   */
  public static final class IntentFactory
  {
    private IntentFactory() {}
    
    public final Intent createBiometricsIntent(Context context, SessionManager dataStore, boolean addingAccount)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 8);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    
    public final Intent createHelpIntent(Context context, boolean addingAccount, String emailAddress, String institutionName)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 2);
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.putExtra("EXTRA_EMAIL_ADDRESS", emailAddress);
      intent.putExtra("EXTRA_INSTITUTION_NAME", institutionName);
      return intent;
    }
    
    /**
     * Email and institution extras are copied only when the app action has them. Flags are set
     * only when not adding an account, and animate false adds NO_ANIMATION. For example, a normal
     * login with animate false gets NEW_TASK, CLEAR_TOP and NO_ANIMATION.
     */
    public final Intent createLoginIntent(Context context, HCAccount account, HCAppAction action, boolean addingAccount, boolean switchingAccounts, boolean showLoginTitle, boolean animate)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 1);
      if (account != null) {
        intent.putExtra("EXTRA_ACCOUNT_ID", account.get_id());
      }
      if (action != null)
      {
        if (action.getUserEmail() != null) {
          intent.putExtra("EXTRA_EMAIL_ADDRESS", action.getUserEmail());
        }
        if (action.getMasterInstitutionID() != null) {
          intent.putExtra("EXTRA_INSTITUTION_ID", action.getMasterInstitutionID());
        }
      }
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.putExtra("EXTRA_SWITCHING_ACCOUNTS", switchingAccounts);
      intent.putExtra("EXTRA_SHOW_LOGIN_TITLE", showLoginTitle);
      if (!addingAccount) {
        intent.setFlags(animate ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
            : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      }
      return intent;
    }
    
    public final Intent createResetPasswordIntent(Context context, String token, String userID, boolean resetPassword)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 9);
      intent.putExtra("EXTRA_TOKEN", token);
      intent.putExtra("EXTRA_USER_ID", userID);
      intent.putExtra("EXTRA_IS_RESET_PASSWORD", resetPassword);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    
    public final Intent createSetupPasscodeIntent(Context context, SessionManager dataStore, boolean addingAccount)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 5);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    
    /**
     * Only a switchToMain unlock starts a new task; otherwise the intent uses the caller's task.
     */
    public final Intent createUnlockIntent(Context context, SessionManager dataStore, boolean switchToMain)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 6);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_SWITCH_TO_MAIN", switchToMain);
      if (switchToMain) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      return intent;
    }
    
    /**
     * Stores the usage by name for onCreate's valueOf; usage must be non-null. There are no task
     * flags, so it uses the caller's task.
     */
    public final Intent createPasscodeIntent(Context context, SessionManager dataStore, PasscodeFragment.PasscodeUsage usage)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 7);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_PASSCODE_USAGE", usage.name());
      return intent;
    }
    
    /**
     * Targets NewPasswordActivity rather than this activity and sets no EXTRA_ACTION.
     */
    public final Intent createPasswordIntent(Context context, SessionManager dataStore, boolean addingAccount)
    {
      Intent intent = NewPasswordActivity.newIntent(context);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    
    public final Intent createDataStoreIntent(Context context, SessionManager dataStore, boolean addingAccount)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 4);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    
    public final Intent createSyncIntent(Context context, SessionManager dataStore, boolean addingAccount)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 3);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    
    public final Intent createTosIntent(Context context, String tosURL)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 10);
      intent.putExtra("EXTRA_TOS_URL", tosURL);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
    
    /**
     * Action 11 opens the cell phone verification screen.
     */
    public final Intent createVerifyIntent(Context context, SessionManager dataStore, boolean addingAccount)
    {
      Intent intent = new Intent(context, BootRootActivity.class);
      intent.putExtra("EXTRA_ACTION", 11);
      intent.putExtra("EXTRA_DATA_STORE_ID", dataStore.getProfileId());
      intent.putExtra("EXTRA_ADDING_ACCOUNT", addingAccount);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    }
  }
}
