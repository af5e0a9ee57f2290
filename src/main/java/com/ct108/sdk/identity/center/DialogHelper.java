/*
 * Shows the SDK's user dialogs by name and sends what they collect to the user-center service.
 * Three names have their own flows: switch account and auto login go through UserLoginHelper, and
 * the user center shows the stored profile. Any other name is looked up in ACCOUNT_DIALOGS, whose
 * row becomes a FormDialog and a request. Confirmed forms reach submit, which on success refreshes
 * UserIdentity and UserProfile from the reply. Every dialog opens on CT108SDKManager's top
 * context, so init must have run.
 */
package com.ct108.sdk.identity.center;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.core.RequestListener;
import com.ct108.sdk.core.RequestManager;
import com.ct108.sdk.identity.Ct108UserUtils;
import com.ct108.sdk.identity.IdentityManager;
import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.identity.listener.OnLoginCompletedListener;
import com.ct108.sdk.identity.logic.UserLoginHelper;
import com.ct108.sdk.identity.ui.Ct108Toast;
import com.ct108.sdk.identity.ui.FormDialog;
import com.ct108.sdk.profile.ProfileManager;
import com.ct108.sdk.profile.UserProfile;
import com.uc108.mobile.ctdatacenter.data.AppDataCenter;
import com.uc108.mobile.tcy.userlibrary.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DialogHelper {
    // name, title, a "key=value" sent as it is (or ""), then each field's request key and hint
    private static final String[][] ACCOUNT_DIALOGS = {
            {"DIALOG_USER_MODIFYPWDBYPHONE", "修改密码", "", "BoundMobile", "已绑定的手机号", "Password", "新密码"},
            {"DIALOG_FIND_PASSWORD_BY_EMAILORSECUREPWD", "找回密码", "", "Verify", "绑定的邮箱或密保密码", "Password", "新密码"},
            {"DIALOG_USER_MODIFYPWDBYHARDINFO", "设置密码", "", "Password", "新密码"},
            {"DIALOG_WITHOUT_VERIFY", "设置密码", "", "Password", "新密码"},
            {"DIALOG_USER_MODIFYPWDBYPASSWORD", "修改密码", "", "OldPassword", "旧密码", "Password", "新密码"},
            {"DIALOG_USER_MODIFYSEX", "修改性别", "", "Sex", "性别"},
            {"DIALOG_USER_MODIFYNAME", "修改用户名", "", "UserName", "用户名"},
            {"DIALOG_USER_MODIFY_NICKNAME", "修改昵称", "", "NickName", "昵称"},
            {"OPEN_MOBILE_LOGIN", "绑定手机", "MobileSignIn=true", "Mobile", "手机号"},
            {"DIALOG_USER_MOBILEBINDED", "已绑定手机", "Mobile="},
            {"DIALOG_USER_MOBILEBINDED_AND_UNOPEN", "开启手机登录", "MobileSignIn=true"},
            {"DIALOG_USER_MOBILEUNBIND", "解绑手机", "Mobile="},
            {"MODIFY_MOBILE_LOGIN", "修改手机登录", "", "Mobile", "新手机号"},
            {"VERIFY_HADBIND_MOBILE", "验证已绑定手机", "", "BoundMobile", "已绑定的手机号"},
            {"DIALOG_COMPLETE_ACCOUNT_INFO", "完善账户信息", "", "UserName", "用户名", "Password", "密码"},
            {"DIALOG_BIND_HARDINFO", "完善硬件信息", ""},
    };

    public static void showUserDialog(String name) {
        // Same as passing no extra params.
        showUserDialog(name, null);
    }

    /**
     * Shows the user dialog of that name on the top context. The account dialogs send what they
     * ask for, with the user's id and the params, to the user-center service.
     */
    public static void showUserDialog(String name, Map<String, Object> params) {
        // Read on each call, so a dialog opens on whatever Activity init last stored.
        final Context context = CT108SDKManager.getInstance().getTopContext();
        // name must not be null, since equals is called on it.
        if (name.equals("DIALOG_USER_SWITCHACCOUNT")) {
            new FormDialog(context, "登录", null, new FormDialog.OnConfirmListener() {
                @Override
                public void onConfirm(final FormDialog form, Map<String, Object> values) {
                    // A fresh helper for each confirm, so each attempt carries its own completion
                    // listener.
                    UserLoginHelper loginHelper = new UserLoginHelper(context);
                    loginHelper.setLoginCompleted(new OnLoginCompletedListener() {
                        @Override
                        public void onLoginCompleted(int code, String msg, HashMap<String, Object> param) {
                            // Only code 0 closes the form; on a failure it stays open with the
                            // message in a toast, so the user can retry.
                            if (code == 0) {
                                form.dismiss();
                            } else {
                                Ct108Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    loginHelper.loginRecheck((String) values.get("UserName"), (String) values.get("Password"));
                }
            }, "UserName", "用户名", "Password", "密码").show();
        } else if (name.equals("DIALOG_USER_AUTOLOGIN")) {
            UserInfo user = Ct108UserUtils.getLastUserInfo();
            // This form has no fields and no confirm listener, so it only shows the stored name,
            // empty when nobody is stored, and its positive button closes it like a plain alert.
            final FormDialog form = new FormDialog(context, "自动登录", user == null ? "" : user.getName(), null)
                    .setNeutralButton("切换账号", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The auto-login dialog closes on this click, but the silent login
                            // started below is not cancelled.
                            showUserDialog("DIALOG_USER_SWITCHACCOUNT");
                        }
                    }).show();
            UserLoginHelper loginHelper = new UserLoginHelper(context);
            loginHelper.setLoginCompleted(new OnLoginCompletedListener() {
                @Override
                public void onLoginCompleted(int code, String msg, HashMap<String, Object> param) {
                    // Closes the form on any outcome, success or failure.
                    form.dismiss();
                }
            });
            // The form is already showing when the login starts.
            loginHelper.silentLogin(AppDataCenter.getInstance().getGameID());
        } else if (name.equals("DIALOG_USER_CENTER")) {
            UserProfile profile = ProfileManager.getInstance().getUserProfile();
            // Shows the profile as the last reply left it; before any login the text shows id 0
            // and name null.
            new FormDialog(context, "用户中心", "ID: " + profile.getUserId() + "\n用户名: " + profile.getUsername(), null).show();
        } else {
            // A name matching no row shows nothing. The loop does not stop at a match, so a name
            // listed twice would open two dialogs.
            for (String[] dialog : ACCOUNT_DIALOGS) {
                if (dialog[0].equals(name)) {
                    showAccountDialog(context, dialog, params);
                }
            }
        }
    }

    public static void LoginByUserinfo(String name, String pwd) {
        // Logs in without a completion listener, so only the plugin listener hears the result, and
        // only when needCallBack is set.
        new UserLoginHelper(CT108SDKManager.getInstance().getTopContext()).loginRecheck(name, pwd);
    }

    private static void showAccountDialog(Context context, String[] dialog, Map<String, Object> params) {
        // Built once per dialog and merged into each confirm's values, so every attempt sends the
        // same UserID and extras.
        final Map<String, Object> request = new HashMap<String, Object>();
        // The id is taken from the profile when the dialog opens, not when it is confirmed.
        request.put("UserID", ProfileManager.getInstance().getUserProfile().getUserId());
        if (params != null) {
            // Order sets precedence: params can replace UserID, then the row's fixed pair replaces
            // a param with the same key.
            request.putAll(params);
        }
        if (dialog[2].length() > 0) {
            // The -1 limit keeps a trailing empty value: "Mobile=" splits to ["Mobile", ""] and
            // sends an empty Mobile, while "MobileSignIn=true" gives the string "true", not a
            // boolean.
            String[] keyValue = dialog[2].split("=", -1);
            request.put(keyValue[0], keyValue[1]);
        }
        // Takes the part of the row after its three fixed slots as key and hint pairs; the sex row
        // of 5 gives 2 entries, while rows of length 3, like unbind, give a form with no fields
        // that sends only the request.
        String[] keysAndHints = new String[dialog.length - 3];
        System.arraycopy(dialog, 3, keysAndHints, 0, keysAndHints.length);
        final String baseUrl;
        final String endpoint;
        // Only the hardware row adds the device model and Android id and posts to its own URL with
        // an empty endpoint; every other row posts to User/Update on the SDK base URL.
        if (dialog[0].equals("DIALOG_BIND_HARDINFO")) {
            request.put("DeviceModel", Build.MODEL);
            request.put("AndroidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            baseUrl = RequestManager.getInstance().getBindHardInfoUrl();
            endpoint = "";
        } else {
            baseUrl = RequestManager.getInstance().getSdkBaseUrl();
            endpoint = "User/Update";
        }
        new FormDialog(context, dialog[1], null, new FormDialog.OnConfirmListener() {
            @Override
            public void onConfirm(FormDialog form, Map<String, Object> values) {
                // Request entries replace typed values with the same key.
                values.putAll(request);
                // With no callback, the toast and the refreshed identity and profile are the only
                // result.
                submit(form, baseUrl, endpoint, values, null);
            }
        }, keysAndHints).show();
    }

    /**
     * Sends a form's request; on success the reply's user record refreshes the profile and the
     * identity, the form closes and the callback hears of it. A toast gives the service's message.
     */
    public static void submit(final FormDialog form, String baseUrl, String endpoint, Map<String, Object> request, final MCallBack callback) {
        RequestManager manager = RequestManager.getInstance();
        manager.sendManagedRequest(manager.tokenPostJsonRequest(baseUrl, endpoint, request, new RequestListener() {
            @Override
            public void onSuccess(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
                // The same User record feeds both identity and profile, so both reflect one reply.
                JSONObject user = response.optJSONObject("User");
                IdentityManager.getInstance().getUserIdentity().update(user);
                ProfileManager.getInstance().getUserProfile().update(user);
                // The form closes only on success; failures leave it open for another try.
                form.dismiss();
                Ct108Toast.makeText(form.getContext(), response.optString("Message"), Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    // Code 0 with the service's message and no data map.
                    callback.onCompleted(0, response.optString("Message"), null);
                }
            }

            @Override
            public void onFailure(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
                // The form stays open; optString gives an empty toast when the reply has no
                // Message.
                Ct108Toast.makeText(form.getContext(), response.optString("Message"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNetworkFailure(String endpoint, Map<String, Object> request, Map<String, Object> plainRequest) {
                // No reply exists here, so a fixed text is shown.
                Ct108Toast.makeText(form.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }
}
