/*
 * Transition listener that runs one stored callback when the transition ends or is canceled, so
 * work waiting on an animation still runs if the animation is interrupted. Start, pause and resume
 * events only check their argument.
 */
package com.seldeno.messenger;

import kotlin.jvm.internal.Intrinsics;
import androidx.transition.Transition;

public final class TransitionEndListener implements Transition.TransitionListener {
    final Runnable callback;

    TransitionEndListener(Runnable runnable) {
        this.callback = runnable;
    }

    @Override
    public void onTransitionStart(Transition transition) {
        Intrinsics.checkNotNullParameter(transition, "transition");
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        Intrinsics.checkNotNullParameter(transition, "transition");
        this.callback.run();
    }

    @Override
    public void onTransitionPause(Transition transition) {
        Intrinsics.checkNotNullParameter(transition, "transition");
    }

    @Override
    public void onTransitionResume(Transition transition) {
        Intrinsics.checkNotNullParameter(transition, "transition");
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        Intrinsics.checkNotNullParameter(transition, "transition");
        this.callback.run();
    }
}
