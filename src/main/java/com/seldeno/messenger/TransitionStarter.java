/*
 * Runnable that, when a Handler runs it, swaps in the stored scene and animates the change with
 * the stored AutoTransition through TransitionManager.go.
 */
package com.seldeno.messenger;

import androidx.transition.Scene;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

final class TransitionStarter implements Runnable {
    final Scene scene;
    final AutoTransition transitionSet;

    TransitionStarter(Scene scene, AutoTransition transition) {
        this.scene = scene;
        this.transitionSet = transition;
    }

    @Override
    public final void run() {
        TransitionManager.go(this.scene, this.transitionSet);
    }
}
