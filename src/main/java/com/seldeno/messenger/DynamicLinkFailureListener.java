/*
 * Logs a failed Firebase dynamic-link lookup through LogHelper; one shared INSTANCE is enough
 * because the listener holds no state.
 */
package com.seldeno.messenger;

import com.seldeno.messenger.util.LogHelper;

import kotlin.jvm.internal.Intrinsics;
import com.google.android.gms.tasks.OnFailureListener;

final class DynamicLinkFailureListener implements OnFailureListener {
    public static final DynamicLinkFailureListener INSTANCE = new DynamicLinkFailureListener();

    @Override
    public final void onFailure(Exception e) {
        Intrinsics.checkNotNullParameter(e, "e");
        LogHelper.logException("", "getDynamicLink:onFailure", e);
    }
}
