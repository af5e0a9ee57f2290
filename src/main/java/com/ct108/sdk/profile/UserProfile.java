package com.ct108.sdk.profile;

import org.json.JSONObject;

// the logged-in user's profile, as the user-center service last reported it
public class UserProfile {
    private int userId;
    private int userType;
    private String username;
    private boolean oldPasswordNull;
    /**
     * Read after login to decide whether to show the real-name dialog.
     */
    private boolean realNameAuthention;

    // fills the profile from the user record of the service's reply
    public void update(JSONObject user) {
        // Missing keys read as 0, false or an empty string, and a null record throws before
        // anything changes.
        userId = user.optInt("UserID");
        userType = user.optInt("UserType");
        username = user.optString("UserName");
        oldPasswordNull = user.optBoolean("OldPasswordNull");
        realNameAuthention = user.optBoolean("RealNameAuthenticated");
    }

    public int getUserId() {
        return userId;
    }

    public int getUserType() {
        return userType;
    }

    public String getUsername() {
        return username;
    }

    public boolean isOldPasswordNull() {
        return oldPasswordNull;
    }

    public boolean isRealNameAuthention() {
        return realNameAuthention;
    }
}
