/*
 * Gives the process one UserIdentity, created with the manager, which login and the dialogs update
 * in place.
 */
package com.ct108.sdk.identity;

public class IdentityManager {
    private static IdentityManager only = new IdentityManager();
    private UserIdentity userIdentity = new UserIdentity();

    public static IdentityManager getInstance() {
        return only;
    }

    public UserIdentity getUserIdentity() {
        return userIdentity;
    }
}
