package com.seldeno.messenger;

import com.seldeno.messenger.util.LogHelper;

import unnamed.Intrinsics;
import unnamed.OnFailureListener;

final class DynamicLinkFailureListener implements OnFailureListener {
    public static final DynamicLinkFailureListener INSTANCE = new DynamicLinkFailureListener();

    @Override
    public final void onFailure(Exception e) {
        Intrinsics.e(e, "e");
        LogHelper.logException("", "getDynamicLink:onFailure", e);
    }
}
