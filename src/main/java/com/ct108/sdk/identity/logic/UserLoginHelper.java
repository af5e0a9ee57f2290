/*
 * Sends a name, password, game id and ext info to User/Login. On success it updates the shared
 * identity and profile, stores the credentials, marks the last login as succeeded and, when
 * needCallBack is set, starts the real-name check and tells the plugin listener. Every outcome
 * ends in the optional completion listener, with code 0 or a failure code. Set that listener
 * before calling a login method, since the reply handler reads the field when it arrives.
 */
package com.ct108.sdk.identity.logic;

import android.app.ProgressDialog;
import android.content.Context;

import com.ct108.plugin.TcyListenerWrapper;
import com.ct108.sdk.core.RequestListener;
import com.ct108.sdk.core.RequestManager;
import com.ct108.sdk.identity.Ct108UserUtils;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.identity.UserIdentity;
import com.ct108.sdk.identity.listener.OnLoginCompletedListener;
import com.ct108.sdk.profile.ProfileManager;
import com.uc108.mobile.ctdatacenter.data.AppDataCenter;
import com.uc108.mobile.tcy.userlibrary.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// logs a user in through the user-center service
public class UserLoginHelper {
    private Context context;
    private OnLoginCompletedListener loginCompleted;
    /**
     * Created only when the identity asks for a loading dialog.
     */
    private ProgressDialog loading;

    public UserLoginHelper(Context context) {
        this.context = context;
    }

    public void setLoginCompleted(OnLoginCompletedListener loginCompleted) {
        this.loginCompleted = loginCompleted;
    }

    // logs the last user in for this game id
    public void silentLogin(int gameId) {
        // With no stored user it fails at once with code -1 and sends no request.
        UserInfo user = Ct108UserUtils.getLastUserInfo();
        if (user == null) {
            onLoginFailed(-1, "未找到用户信息");
            return;
        }
        login(user.getName(), user.getPassword(), gameId);
    }

    public void loginRecheck(String name, String pwd) {
        // Uses the game id that init stored in AppDataCenter.
        login(name, pwd, AppDataCenter.getInstance().getGameID());
    }

    private void login(final String name, final String pwd, int gameId) {
        // The flag is read on each attempt, so changing it affects only later logins.
        if (IdentityManager.getInstance().getUserIdentity().isShowLoading()) {
            loading = ProgressDialog.show(context, null, "正在登录...");
        }
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("UserName", name);
        request.put("Password", pwd);
        request.put("GameID", gameId);
        // A JSONObject, or null when init got no ext info.
        request.put("ExtInfo", AppDataCenter.getInstance().getExtInfo());
        RequestManager manager = RequestManager.getInstance();
        manager.sendManagedRequest(manager.tokenPostJsonRequest(manager.getSdkBaseUrl(), "User/Login", request, new RequestListener() {
            @Override
            public void onSuccess(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
                // Each of the three reply branches closes the dialog first.
                dismissLoading();
                UserIdentity identity = IdentityManager.getInstance().getUserIdentity();
                JSONObject user = response.optJSONObject("User");
                identity.update(user);
                ProfileManager.getInstance().getUserProfile().update(user);
                // Identity and profile are updated before logined is set, so a listener that reads
                // them sees the new user.
                identity.setLogined(true);
                // Saves the credentials that were sent, not any from the reply, so silentLogin
                // replays them later.
                Ct108UserUtils.saveLastUserInfo(new UserInfo(name, pwd));
                identity.setLastLoginSucceed(true);
                // With needCallBack off, both the real-name check and the plugin callback are
                // skipped, but the completion listener below still fires.
                if (identity.isNeedCallBack()) {
                    RealNameHelper.obtainRealNameConfigAndRegister();
                    TcyListenerWrapper.getInstance().onCallback(TcyListenerWrapper.LOGIN_SUCCEEDED, "登录成功", null);
                }
                if (loginCompleted != null) {
                    loginCompleted.onLoginCompleted(0, "登录成功", null);
                }
            }

            @Override
            public void onFailure(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
                dismissLoading();
                // Passes the service's StatusCode, or -1 when it is absent, and its Message, empty
                // when absent.
                onLoginFailed(response.optInt("StatusCode", -1), response.optString("Message"));
            }

            @Override
            public void onNetworkFailure(String endpoint, Map<String, Object> request, Map<String, Object> plainRequest) {
                dismissLoading();
                onLoginFailed(-1, "网络连接失败");
            }
        }));
    }

    private void dismissLoading() {
        // Null when no dialog was shown.
        if (loading != null) {
            loading.dismiss();
        }
    }

    /**
     * Shared by the no-stored-user case and both failure replies: it clears the persisted
     * last-login flag and leaves logined unchanged, then notifies the plugin listener if
     * needCallBack is set, and the completion listener with the code.
     */
    private void onLoginFailed(int code, String msg) {
        UserIdentity identity = IdentityManager.getInstance().getUserIdentity();
        identity.setLastLoginSucceed(false);
        if (identity.isNeedCallBack()) {
            TcyListenerWrapper.getInstance().onCallback(TcyListenerWrapper.LOGIN_FAILED, msg, null);
        }
        if (loginCompleted != null) {
            loginCompleted.onLoginCompleted(code, msg, null);
        }
    }
}
