/*
 * Reads and writes one stored name and password through a private preferences file, which
 * UserIdentity also uses for its last-login flag.
 */
package com.ct108.sdk.identity;

import android.content.Context;
import android.content.SharedPreferences;

import com.ct108.sdk.CT108SDKManager;
import com.uc108.mobile.tcy.userlibrary.UserInfo;

// the last user who logged in, kept in the app's SharedPreferences
public class Ct108UserUtils {
    private static final String PREFS_NAME = "ct108_user";
    private static final String NAME_KEY = "last.user.name";
    private static final String PASSWORD_KEY = "last.user.password";

    static SharedPreferences getPreferences() {
        // Uses the application context from CT108SDKManager, so init must have run.
        return CT108SDKManager.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static UserInfo getLastUserInfo() {
        SharedPreferences preferences = getPreferences();
        // Only the name key decides presence; a missing password then reads as an empty string.
        if (!preferences.contains(NAME_KEY)) {
            return null;
        }
        return new UserInfo(preferences.getString(NAME_KEY, ""), preferences.getString(PASSWORD_KEY, ""));
    }

    public static void saveLastUserInfo(UserInfo user) {
        getPreferences().edit().putString(NAME_KEY, user.getName())
                .putString(PASSWORD_KEY, user.getPassword()).apply();
    }
}
