/*
 * Hosts the document scanner library's ScanActivity, configured for JPEG output, and returns the
 * chosen image as a file URI string under SCAN_DOCUMENT_URI. Errors show a toast and leave the
 * screen open, while closing finishes without setting a result.
 */
package com.seldeno.messenger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.seldeno.messenger.ui.ToastHelper;
import com.amsconnectapp.messenger.R;
import com.zynksoftware.documentscanner.ScanActivity;

import java.io.File;

import unnamed.SessionManager;
import com.zynksoftware.documentscanner.model.DocumentScannerErrorModel;
import com.zynksoftware.documentscanner.model.ScannerResults;
import com.zynksoftware.documentscanner.ui.DocumentScanner;

public final class ScannerActivity extends ScanActivity {

   private static final String resultExtraKey = "SCAN_DOCUMENT_URI";


   @Override
   public void onError(DocumentScannerErrorModel error) {
      // Only a toast is shown; the activity is not finished here.
      ToastHelper.makeText(this, String.valueOf(error.getErrorMessage()), Toast.LENGTH_SHORT).show();
   }

   @Override
   public void onClose() {
      this.finish();
   }

   @Override
   public void onSuccess(ScannerResults scannerResults) {
      // Preference is transformed, then cropped, then original. Only the first non-null file is
      // checked: if that file is missing on disk, no URI is set even when a later file exists.
      File primaryFile = scannerResults.getTransformedImageFile();
      File fallbackFile = scannerResults.getOriginalImageFile();
      File secondaryFile = scannerResults.getCroppedImageFile();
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

      // Without a URI no result is set, so the caller receives RESULT_CANCELED.
      if (uri != null) {
         Intent resultIntent = new Intent();
         resultIntent.putExtra(resultExtraKey, uri.toString());
         this.setResult(RESULT_OK, resultIntent);
      }

      this.finish();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      SessionManager currentStore = SessionManager.getCurrent();
      // FLAG_SECURE blocks screenshots of the scanned document when the current session disables
      // them.
      if (currentStore.isScreenshotDisabled()) {
         this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
      }

      this.setContentView(R.layout.activity_scanner);
      this.addFragmentContentLayout();
      // The scanner is initialised with this activity, full JPEG quality and the given size
      // setting before it runs.
      DocumentScanner.Configuration configuration = new DocumentScanner.Configuration();
      configuration.setImageQuality(100);
      configuration.setImageSize(1000000L);
      configuration.setImageType(Bitmap.CompressFormat.JPEG);
      DocumentScanner.INSTANCE.init(this, configuration);
   }
}
