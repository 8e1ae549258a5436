/*
 * Supplies the activity's default ViewModelProvider.Factory as a Kotlin no-argument function, so
 * ViewModelLazy in SSOAuthActivity looks up the factory only when the view model is first
 * requested.
 */
package com.seldeno.messenger;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelFactoryProvider extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {

   final ComponentActivity activity;


   public ViewModelFactoryProvider(ComponentActivity activity) {
      // Arity 0 matches Function0.
      super(0);
      this.activity = activity;
   }

   @Override
   public final ViewModelProvider.Factory invoke() {
      return this.activity.getDefaultViewModelProviderFactory();
   }
}
