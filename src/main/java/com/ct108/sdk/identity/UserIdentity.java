/*
 * Mixes in-memory flags, lost with the process, with a last-login flag persisted in the shared
 * preferences file, so that flag outlives a restart. UserLoginHelper sets logined and the
 * last-login flag, and reads showLoading and needCallBack to decide whether to show a progress
 * dialog and whether to notify the plugin listener.
 */
package com.ct108.sdk.identity;

import org.json.JSONObject;

// the logged-in state and the account's bindings, as the user-center service last reported them
public class UserIdentity {
    private static final String LAST_LOGIN_SUCCEED_KEY = "last.login.succeed";

    private boolean logined;
    private boolean mobilePhoneBound;
    private boolean mobilePhoneSignInEnabled;
    private boolean emailBound;
    private boolean hasSecuredPassword;
    private boolean registeredByOneKey;
    private boolean passwordIsModified;
    private boolean showLoading;
    /**
     * Starts true, so login outcomes reach TcyListenerWrapper unless a caller turns this off.
     */
    private boolean needCallBack = true;
    private boolean backgroundLoginFailed;
    private boolean tcyAccount;

    // fills the bindings from the user record of the service's reply
    public void update(JSONObject user) {
        // optBoolean yields false for a missing key or a value not readable as a boolean, so an
        // absent field clears the binding rather than keeping its old value.
        mobilePhoneBound = user.optBoolean("MobileBound");
        mobilePhoneSignInEnabled = user.optBoolean("MobileSignIn");
        emailBound = user.optBoolean("EmailBound");
        hasSecuredPassword = user.optBoolean("HasSecuredPassword");
        registeredByOneKey = user.optBoolean("RegisteredByOneKey");
        passwordIsModified = user.optBoolean("PasswordModified");
    }

    public boolean isLogined() {
        return logined;
    }

    public void setLogined(boolean logined) {
        this.logined = logined;
    }

    public boolean isLastLoginSucceed() {
        // Reads the preferences with a default of false, so the value holds across restarts,
        // unlike logined.
        return Ct108UserUtils.getPreferences().getBoolean(LAST_LOGIN_SUCCEED_KEY, false);
    }

    public void setLastLoginSucceed(boolean lastLoginSucceed) {
        // apply writes to disk in the background, while the in-memory preferences see the value at
        // once.
        Ct108UserUtils.getPreferences().edit().putBoolean(LAST_LOGIN_SUCCEED_KEY, lastLoginSucceed).apply();
    }

    public boolean isMobilePhoneBound() {
        return mobilePhoneBound;
    }

    public boolean isMobilePhoneSignInEnabled() {
        return mobilePhoneSignInEnabled;
    }

    public boolean isEmailBound() {
        return emailBound;
    }

    public boolean isHasSecuredPassword() {
        return hasSecuredPassword;
    }

    public boolean isRegisteredByOneKey() {
        return registeredByOneKey;
    }

    public boolean isPasswordIsModified() {
        return passwordIsModified;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public boolean isNeedCallBack() {
        return needCallBack;
    }

    public void setNeedCallBack(boolean needCallBack) {
        this.needCallBack = needCallBack;
    }

    public boolean isBackgroundLoginFailed() {
        return backgroundLoginFailed;
    }

    public void setBackgroundLoginFailed(boolean backgroundLoginFailed) {
        this.backgroundLoginFailed = backgroundLoginFailed;
    }

    public void setTcyAccount(boolean tcyAccount) {
        this.tcyAccount = tcyAccount;
    }
}
