/*
 * Shows a two-field form. On confirm it adds the profile's user id and the scene type to the typed
 * name and ID number, and posts them to RealName/Authenticate through DialogHelper.submit, which
 * closes the form and calls the optional callback on success.
 */
package com.ct108.sdk.identity.ui;

import android.content.Context;

import com.ct108.sdk.core.RequestManager;
import com.ct108.sdk.identity.center.DialogHelper;
import com.ct108.sdk.identity.listener.MCallBack;
import com.ct108.sdk.profile.ProfileManager;

import java.util.Map;

// asks for the real name and the ID number, and has the user-center service authenticate them
public class RealNameAuthenticationDialog implements FormDialog.OnConfirmListener {
    private Context context;
    private MCallBack callback;
    /**
     * Zero unless setSceneType is called; sent as SceneType.
     */
    private int sceneType;

    public RealNameAuthenticationDialog(Context context, MCallBack callback) {
        this.context = context;
        this.callback = callback;
    }

    public RealNameAuthenticationDialog setSceneType(int sceneType) {
        this.sceneType = sceneType;
        return this;
    }

    public void show() {
        new FormDialog(context, "实名认证", null, this, "RealName", "真实姓名", "IDNumber", "身份证号").show();
    }

    @Override
    public void onConfirm(FormDialog form, Map<String, Object> values) {
        // Read at confirm time, so the id is the profile's at that moment.
        values.put("UserID", ProfileManager.getInstance().getUserProfile().getUserId());
        values.put("SceneType", sceneType);
        DialogHelper.submit(form, RequestManager.getInstance().getSdkBaseUrl(), "RealName/Authenticate", values, callback);
    }
}
