package com.seldeno.messenger;

import unnamed.Scene;
import unnamed.SceneTransition;
import unnamed.TransitionManager;

final class TransitionStarter implements Runnable {
    final Scene scene;
    final SceneTransition transitionSet;

    TransitionStarter(Scene scene, SceneTransition transition) {
        this.scene = scene;
        this.transitionSet = transition;
    }

    @Override
    public final void run() {
        TransitionManager.go(this.scene, this.transitionSet);
    }
}
