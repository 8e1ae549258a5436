package com.seldeno.messenger;

import unnamed.Intrinsics;
import unnamed.Transition;

public final class TransitionEndListener implements Transition.TransitionListener {
    final Runnable callback;

    TransitionEndListener(Runnable runnable) {
        this.callback = runnable;
    }

    @Override
    public void a(Transition transition) {
        Intrinsics.e(transition, "transition");
    }

    @Override
    public void b(Transition transition) {
        Intrinsics.e(transition, "transition");
        this.callback.run();
    }

    @Override
    public void c(Transition transition) {
        Intrinsics.e(transition, "transition");
    }

    @Override
    public void d(Transition transition) {
        Intrinsics.e(transition, "transition");
    }

    @Override
    public void e(Transition transition) {
        Intrinsics.e(transition, "transition");
        this.callback.run();
    }
}
