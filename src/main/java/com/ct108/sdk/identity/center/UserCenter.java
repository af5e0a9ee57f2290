package com.ct108.sdk.identity.center;

import android.content.Context;

import com.ct108.sdk.identity.IdentityManager;

public class UserCenter {
    // tells whether a user is logged in, and shows nothing
    public static boolean checkUserLogined(Context context) {
        // Reflects this process only; the logged-in flag is never persisted.
        return IdentityManager.getInstance().getUserIdentity().isLogined();
    }
}
