// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that can't be had here):
// remembers that the SDK was initialised, which AppInviteDialog.canShow() reads.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    /** The context may be null (the app calls it before MyApp has a context); nothing here needs it. */
    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
