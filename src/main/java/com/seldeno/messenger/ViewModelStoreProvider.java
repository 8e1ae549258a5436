/*
 * Supplies the activity's ViewModelStore as a Kotlin no-argument function; ViewModelLazy calls it
 * on first access, so the view model it creates is kept in that store and shares its lifetime.
 */
package com.seldeno.messenger;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {

   final ComponentActivity activity;


   public ViewModelStoreProvider(ComponentActivity activity) {
      super(0);
      this.activity = activity;
   }

   @Override
   public final ViewModelStore invoke() {
      return this.activity.getViewModelStore();
   }
}
