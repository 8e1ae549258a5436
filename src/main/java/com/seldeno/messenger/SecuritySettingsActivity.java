/*
 * Shows the security settings screen: a toolbar around a SecuritySettingsFragment, with
 * screenshots blocked when the current session disables them.
 */
package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.seldeno.messenger.fragments.SecuritySettingsFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.SessionManager;

public class SecuritySettingsActivity extends BaseActivity {

   public static Intent createIntent(Context context) {
      // The analytics event fires whenever an intent is built, whether or not it is started.
      Analytics.logEvent("Opened_Security_Menu");
      return new Intent(context, SecuritySettingsActivity.class);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      LogHelper.logDebug("SecuritySettingsActivity", "onCreate: %s", new Object[]{this});
      if (this.isFinishing()) {
         return;
      }

      if (SessionManager.getCurrent().isScreenshotDisabled()) {
         this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
      }

      this.setContentView(R.layout.security_settings);
      this.setupToolbar(R.string.title_security_settings, true);
      // Added only on first creation, because after recreation the fragment manager restores the
      // existing fragment and adding again would stack a duplicate.
      if (savedInstanceState == null) {
         this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, SecuritySettingsFragment.newInstance()).commit();
      }
   }
}
