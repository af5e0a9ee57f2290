/*
 * Exposes static entry points for the user account flow: automatic, silent and credential login,
 * plus dialogs for passwords, phone binding, names, real-name checks and the user center. Most
 * methods read login and binding flags from IdentityManager's user identity and the ProfileManager
 * user profile, pick a dialog key and pass it to DialogHelper.showUserDialog. AutoLogin is the
 * central path. A logged-in user goes through reconnectionLogin, which reports success at once and
 * then rechecks the last stored credentials in the background. A logged-out user gets a silent
 * login or a dialog, depending on the app ext info and the last login result. The
 * backgroundLoginFailed and needCallBack flags on the user identity carry state between these
 * calls.
 */
package com.ct108.sdk.usercenter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.identity.Ct108UserUtils;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.identity.center.DialogHelper;
import com.ct108.sdk.identity.center.UserCenter;
import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.identity.listener.OnLoginCompletedListener;
import com.ct108.sdk.identity.logic.RealNameHelper;
import com.ct108.sdk.identity.logic.UserLoginHelper;
import com.ct108.sdk.identity.ui.Ct108Toast;
import com.ct108.sdk.identity.ui.RealNameAuthenticationDialog;
import com.ct108.sdk.profile.ProfileManager;
import com.ct108.sdk.util.StringUtil;
import com.uc108.mobile.ctdatacenter.data.AppDataCenter;
import com.uc108.mobile.tcy.userlibrary.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Ct108UserSdk {


    /**
     * 需要弃用
     */
    @Deprecated
    public static void init(ActionCallback callback) {

    }

    @Deprecated
    public static void init(){

    }



    /**
     * 自动登录
     * 需要弃用
     */
    @Deprecated
    public static void AutoLogin(int gameId, Map<String, Object> extInfo) {
        // The game id and ext info are ignored; the no-argument AutoLogin reads the ext info from
        // the current app info instead.
        AutoLogin();
    }

    /**
     * 需要弃用
     */
    @Deprecated
    public static void AutoLogin(int gameId, JSONObject json) {
       // Like the Map overload, both arguments are dropped.
       AutoLogin();
    }

    /**
     * 自动登陆
     */
    public static void AutoLogin() {
        // A logged-in user skips every dialog and goes to the background recheck in
        // reconnectionLogin.
        boolean isLogined = IdentityManager.getInstance().getUserIdentity().isLogined();
        if (isLogined) {
            reconnectionLogin();
        } else {
            Map<String, Object> extInfo = CT108SDKManager.getInstance().getAppInfo().getExtInfo();
            // The SilentLoginDialog ext-info key overrides the last-login check below.
            // Boolean.valueOf on its text is true only for "true" in any letter case, so "TRUE"
            // shows the auto-login dialog while "yes" or "1" takes the silent path.
            if (extInfo != null && extInfo.containsKey("SilentLoginDialog")) {
                if (Boolean.valueOf(extInfo.get("SilentLoginDialog").toString())) {
                    DialogHelper.showUserDialog("DIALOG_USER_AUTOLOGIN");
                } else {
                    // The silent path turns the loading indicator off and logs in with the
                    // application context and the configured game id, without any dialog.
                    IdentityManager.getInstance().getUserIdentity().setShowLoading(false);
                    UserLoginHelper loginHelper = new UserLoginHelper(CT108SDKManager
                            .getInstance().getApplicationContext());
                    loginHelper.silentLogin(CT108SDKManager.getInstance().getAppInfo()
                            .getGameId());
                }
            } else {
                // Without the key, loading is shown and the dialog depends on the last result: a
                // successful last login offers auto-login, otherwise the account-switch dialog
                // opens.
                IdentityManager.getInstance().getUserIdentity().setShowLoading(true);
                if (IdentityManager.getInstance().getUserIdentity().isLastLoginSucceed()) {
                    DialogHelper.showUserDialog("DIALOG_USER_AUTOLOGIN");
                } else {
                    DialogHelper.showUserDialog("DIALOG_USER_SWITCHACCOUNT");
                }
            }
        }
    }

    /**
     * 静默登陆
     */
    public static void silentLogin(int gameId, JSONObject extInfo) {
        // Game id and ext info are stored in AppDataCenter first. The login then runs with the top
        // context, unlike the silent branch of AutoLogin, which uses the application context.
        AppDataCenter.getInstance().setGameID(gameId);
        AppDataCenter.getInstance().setExtInfo(extInfo);
        UserLoginHelper loginHelper = new UserLoginHelper(CT108SDKManager.getInstance()
                .getTopContext());
        loginHelper.silentLogin(gameId);
    }

    /**
     * 显示登陆界面
     * 需要弃用
     */
    @Deprecated
    public static void ShowLoginDialog(int gameId, Map<String, Object> extInfo) {
        ShowLoginDialog();
    }

    /**
     * 显示登陆界面
     * 需要弃用
     */
    @Deprecated
    public static void ShowLoginDialog(int gameId, JSONObject extInfo) {
        ShowLoginDialog();
    }
    /**
     * 显示登陆界面
     */
    public static void ShowLoginDialog() {
        DialogHelper.showUserDialog("DIALOG_USER_SWITCHACCOUNT");
    }

    /**
     * 使用账号密码登录
     */
    public static void LoginByUserinfo(String name, String pwd) {
        // The identity is marked as not a tcy account before DialogHelper performs the credential
        // login.
        IdentityManager.getInstance().getUserIdentity().setTcyAccount(false);
        DialogHelper.LoginByUserinfo(name, pwd);
    }

    /**
     * 修改密码
     */
    public static void ShowModifyPasswordDialog() {
        // The first matching check picks the dialog. A bound phone wins over email or secured
        // password, and those win over one-key registration; the old password is considered only
        // when none of these apply.
        if (IdentityManager.getInstance().getUserIdentity().isMobilePhoneBound()) {
            DialogHelper.showUserDialog("DIALOG_USER_MODIFYPWDBYPHONE");
        } else if (IdentityManager.getInstance().getUserIdentity().isEmailBound()
                || IdentityManager.getInstance().getUserIdentity().isHasSecuredPassword()) {
            DialogHelper.showUserDialog("DIALOG_FIND_PASSWORD_BY_EMAILORSECUREPWD");
        } else if (IdentityManager.getInstance().getUserIdentity().isRegisteredByOneKey()) {
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            // The hard-info dialog receives the current user id under the UserID key.
            paramsMap.put("UserID", ProfileManager.getInstance().getUserProfile().getUserId());
            DialogHelper.showUserDialog("DIALOG_USER_MODIFYPWDBYHARDINFO", paramsMap);
        } else {
            // User type 64 with a null old password that was never modified gets the dialog
            // without verification; every other case must enter the old password.
            if (ProfileManager.getInstance().getUserProfile().getUserType() == 64
                    && ProfileManager.getInstance().getUserProfile().isOldPasswordNull()
                    && !IdentityManager.getInstance().getUserIdentity().isPasswordIsModified()) {
                DialogHelper.showUserDialog("DIALOG_WITHOUT_VERIFY");
            } else {
                DialogHelper.showUserDialog("DIALOG_USER_MODIFYPWDBYPASSWORD");
            }
        }
    }

    /**
     * 修改性别
     */
    public static void ShowModifySexDialog() {
        DialogHelper.showUserDialog("DIALOG_USER_MODIFYSEX");
    }

    /**
     * 绑定手机
     */
    public static void ShowOpenMobileLoginDialog() {
        DialogHelper.showUserDialog("OPEN_MOBILE_LOGIN");
    }

    /**
     * 解绑/绑定手机
     */
    public static void ShowBindUnbindPhoneDialog() {
        // A bound phone gets one of two dialogs, depending on whether phone sign-in is enabled; an
        // unbound phone opens the same binding flow as ShowOpenMobileLoginDialog.
        if (IdentityManager.getInstance().getUserIdentity().isMobilePhoneBound()) {
            if (IdentityManager.getInstance().getUserIdentity().isMobilePhoneSignInEnabled()) {
                DialogHelper.showUserDialog("DIALOG_USER_MOBILEBINDED");
            } else {
                DialogHelper.showUserDialog("DIALOG_USER_MOBILEBINDED_AND_UNOPEN");
            }
        } else {
            DialogHelper.showUserDialog("OPEN_MOBILE_LOGIN");
        }
    }

    /**
     * 解绑手机
     */
    public static void ShowUnbindPhoneDialog() {
        DialogHelper.showUserDialog("DIALOG_USER_MOBILEUNBIND");
    }

    /**
     * 修改手机登陆
     */
    public static void ShowModifyMobileLoginDialog() {
        DialogHelper.showUserDialog("MODIFY_MOBILE_LOGIN");
    }

    /**
     * 判断用户账户信息是否已完善
     */
    public static boolean isAccountInfoCompleted() {
        // Completion defaults to true, so logged-out users and users whose type is not 64 always
        // count as complete.
        boolean isCompleted = true;
        if (IdentityManager.getInstance().getUserIdentity().isLogined()
                && ProfileManager.getInstance().getUserProfile().getUserType() == 64) {
            // A username that StringUtil still allows to be modified is enough to mark the account
            // incomplete.
            if (StringUtil.isNameCanBeModify(ProfileManager.getInstance().getUserProfile().getUsername())) {
                isCompleted = false;
            } else {
                boolean badPwd = ProfileManager.getInstance().getUserProfile().isOldPasswordNull()
                        && !IdentityManager.getInstance().getUserIdentity().isPasswordIsModified();
                boolean noBindPhone = !IdentityManager.getInstance().getUserIdentity().isMobilePhoneBound();
                boolean noSecuredPassword = !IdentityManager.getInstance().getUserIdentity().isHasSecuredPassword();
                // Otherwise all three gaps must hold together. For example, a never-changed null
                // old password with no bound phone still counts as complete if a secured password
                // exists.
                if (badPwd && noBindPhone && noSecuredPassword) {
                    isCompleted = false;
                }
            }
        }
        return isCompleted;
    }

    /**
     * 完善账户信息
     */
    public static void completeAccountInfo() {
        // Nothing is shown when isAccountInfoCompleted returns true.
        if(!isAccountInfoCompleted()){
            DialogHelper.showUserDialog("DIALOG_COMPLETE_ACCOUNT_INFO");
        }
    }

    /**
     * 验证已经绑定手机
     */
    public static void ShowVerifyHadBindDialog() {
        // Without a bound phone this does nothing.
        if (IdentityManager.getInstance().getUserIdentity().isMobilePhoneBound()) {
            DialogHelper.showUserDialog("VERIFY_HADBIND_MOBILE");
        }
    }


    /**
     * 显示用户中心
     */
    public static void ShowUserCenter() {
        DialogHelper.showUserDialog("DIALOG_USER_CENTER");
    }

    /**
     * 修改用户名
     */
    public static void ShowModifyNameDialog() {
        DialogHelper.showUserDialog("DIALOG_USER_MODIFYNAME");
    }

    /**
     * 修改昵称
     */
    public static void ShowModifyNickNameDialog() {
        DialogHelper.showUserDialog("DIALOG_USER_MODIFY_NICKNAME");
    }

    /**
     * 实名认证界面
     */
    public static void ShowRealNameDialog() {

        Context context=CT108SDKManager.getInstance().getTopContext();
        // Nothing is shown when checkUserLogined returns false. A user who is already
        // authenticated gets a toast instead of the dialog.
        if (UserCenter.checkUserLogined(context)) {
            if (ProfileManager.getInstance().getUserProfile().isRealNameAuthention()) {
                Ct108Toast.makeText(CT108SDKManager.getInstance().getTopContext(), "您已经填写过实名认证信息", Toast.LENGTH_SHORT).show();
            } else {
                // The dialog opens with scene type 0 and null as its second argument.
                new RealNameAuthenticationDialog(CT108SDKManager.getInstance().getTopContext(), null)
                        .setSceneType(0)
                        .show();
            }
        }
    }

    /**
     * 完善硬件信息
     */
    public static void ShowBindMobileInfoDialog() {
        DialogHelper.showUserDialog("DIALOG_BIND_HARDINFO");
    }

    /**
     * 已登录时,重新登录
     */
    private static void reconnectionLogin() {
        // A failed earlier background recheck forces the login dialog instead of reporting success
        // again.
        if (IdentityManager.getInstance().getUserIdentity().isBackgroundLoginFailed()) {
            ShowLoginDialog();
        } else {
            RealNameHelper.obtainRealNameConfigAndRegister();
            // Success is reported to the listener before the credentials are rechecked.
            // needCallBack stays cleared while the recheck runs, and the completion callback sets
            // it back to true.
            TcyListenerWrapper.getInstance().onCallback(TcyListenerWrapper.LOGIN_SUCCEEDED, "登录成功", null);
            IdentityManager.getInstance().getUserIdentity().setNeedCallBack(false);
            onLogin(CT108SDKManager.getInstance().getTopContext(),
                    new MCallBack() {
                        @Override
                        public void onCompleted(int code, String msg, HashMap<String, Object> objectHashMap) {
                            // Any nonzero code records a failure, so the next AutoLogin while
                            // still logged in opens the login dialog; code 0 clears the flag.
                            if (code != 0) {
                                IdentityManager.getInstance().getUserIdentity().setBackgroundLoginFailed(true);
                            } else {
                                IdentityManager.getInstance().getUserIdentity().setBackgroundLoginFailed(false);
                            }
                            IdentityManager.getInstance().getUserIdentity().setNeedCallBack(true);
                        }

                    });
        }
    }

    private static void onLogin(Context context, final MCallBack mCallBack) {
        // The recheck uses the last stored user's name and password. A missing user or an empty
        // name ends with code -1 and sends no login request.
        UserInfo user = Ct108UserUtils.getLastUserInfo();
        if (user == null) {
            if (mCallBack != null) {
                mCallBack.onCompleted(-1, "未找到用户信息", null);
            }
            return;
        }
        String name = user.getName();
        if (name == null || TextUtils.isEmpty(name)) {
            if (mCallBack != null) {
                mCallBack.onCompleted(-1, "未找到用户信息", null);
            }
            return;
        }
        String pwd = user.getPassword();
        UserLoginHelper login = new UserLoginHelper(context);


        login.setLoginCompleted(new OnLoginCompletedListener() {
            @Override
            public void onLoginCompleted(int code, String msg, HashMap<String, Object> param) {
                if (mCallBack != null) {
                    // Only the code is forwarded; the message and parameters from the login helper
                    // are replaced by an empty string and null.
                    mCallBack.onCompleted(code, "", null);
                }
            }
        });
        login.loginRecheck(name, pwd);
    }

    @Deprecated
    public static String GetUserId() {
        // Concatenating with an empty string turns the user id into text, so 12345 becomes
        // "12345".
        return "" + ProfileManager.getInstance().getUserProfile().getUserId();
    }

    @Deprecated
    public static String GetUserName() {
        return ProfileManager.getInstance().getUserProfile().getUsername();
    }

    @Deprecated
    public static boolean GetIsLogined() {
        return IdentityManager.getInstance().getUserIdentity().isLogined();
    }

}
