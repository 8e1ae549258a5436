// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links). The service is shut down, and the
// one served version asks Google Play services for deferred links, which do not exist here, so its task never
// succeeds. This stand-in answers from the intent alone: the link the app was opened with, or none.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return Tasks.forResult(intent != null && intent.getData() != null ? new PendingDynamicLinkData(intent.getData()) : null);
    }
}
