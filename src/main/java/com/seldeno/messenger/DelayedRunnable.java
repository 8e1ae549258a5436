/*
 * Runnable that just runs the wrapped callback when a Handler executes it.
 */
package com.seldeno.messenger;

final class DelayedRunnable implements Runnable {
    final Runnable callback;

    DelayedRunnable(Runnable runnable) {
        this.callback = runnable;
    }

    @Override
    public final void run() {
        this.callback.run();
    }
}
