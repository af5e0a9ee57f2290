/*
 * Gives the process one UserProfile, updated in place from each login or form reply.
 */
package com.ct108.sdk.profile;

public class ProfileManager {
    private static ProfileManager only = new ProfileManager();
    private UserProfile userProfile = new UserProfile();

    public static ProfileManager getInstance() {
        return only;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
