package com.seldeno.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seldeno.messenger.fragments.SecuritySettingsFragment;
import com.seldeno.messenger.util.Analytics;
import com.seldeno.messenger.util.LogHelper;
import com.amsconnectapp.messenger.R;

import unnamed.DataStore;

public class SecuritySettingsActivity extends AppBaseActivity {

   public static Intent createIntent(Context context) {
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

      if (DataStore.getCurrent().isScreenshotDisabled()) {
         this.getWindow().setFlags(8192, 8192);
      }

      this.setContentView(R.layout.security_settings);
      this.setupTitleRes(R.string.title_security_settings, true);
      if (savedInstanceState == null) {
         this.V().i().b(R.id.fragment_container, SecuritySettingsFragment.newInstance()).i();
      }
   }
}
