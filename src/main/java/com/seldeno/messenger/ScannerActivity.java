package com.seldeno.messenger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.seldeno.messenger.ui.ToastHelper;
import com.amsconnectapp.messenger.R;
import com.zynksoftware.documentscanner.ScanActivity;

import java.io.File;

import unnamed.DataStore;
import unnamed.o71;
import unnamed.p71;
import unnamed.r71;

public final class ScannerActivity extends ScanActivity {

   private static final String resultExtraKey = "SCAN_DOCUMENT_URI";


   @Override
   public void D0(o71 error) {
      ToastHelper.makeText(this, String.valueOf(error.a()), 0).show();
   }

   @Override
   public void C0() {
      this.finish();
   }

   @Override
   public void E0(p71 scannerResults) {
      File primaryFile = scannerResults.c();
      File fallbackFile = scannerResults.b();
      File secondaryFile = scannerResults.a();
      Uri uri;
      if (primaryFile != null) {
         if (primaryFile.exists()) {
            uri = Uri.fromFile(primaryFile);
         } else {
            uri = null;
         }
      } else if (secondaryFile != null) {
         if (secondaryFile.exists()) {
            uri = Uri.fromFile(secondaryFile);
         } else {
            uri = null;
         }
      } else if (fallbackFile != null && fallbackFile.exists()) {
         uri = Uri.fromFile(fallbackFile);
      } else {
         uri = null;
      }

      if (uri != null) {
         Intent resultIntent = new Intent();
         resultIntent.putExtra(resultExtraKey, uri.toString());
         this.setResult(-1, resultIntent);
      }

      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      DataStore currentStore = DataStore.getCurrent();
      if (currentStore.isScreenshotDisabled()) {
         this.getWindow().setFlags(8192, 8192);
      }

      this.setContentView(R.layout.activity_scanner);
      this.N0();
      r71.a configuration = new r71.a(0, 0L, null, 7, null);
      configuration.d(100);
      configuration.e(1000000L);
      configuration.f(Bitmap.CompressFormat.JPEG);
      r71.a.a(this, configuration);
   }
}
