/*
 * Keeps the game's Activity and AppInfo in one shared instance. On init it copies the game id and
 * ext info into AppDataCenter, where the login, dialog and real-name requests read them.
 */
package com.ct108.sdk;

import android.app.Activity;
import android.content.Context;

import com.uc108.mobile.ctdatacenter.data.AppDataCenter;

import org.json.JSONObject;

public class CT108SDKManager {
    private static CT108SDKManager only = new CT108SDKManager();
    private Activity topContext;
    private AppInfo appInfo;

    public static CT108SDKManager getInstance() {
        return only;
    }

    /**
     * The game calls this once with its Activity and its app info, before any other call.
     */
    public void init(Activity activity, AppInfo appInfo) {
        this.topContext = activity;
        this.appInfo = appInfo;
        AppDataCenter.getInstance().setGameID(appInfo.getGameId());
        // A null ext-info map stays null rather than becoming an empty JSON object.
        AppDataCenter.getInstance().setExtInfo(appInfo.getExtInfo() == null ? null : new JSONObject(appInfo.getExtInfo()));
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public Context getApplicationContext() {
        // Needs init first, because topContext is null until then.
        return topContext.getApplicationContext();
    }

    public Context getTopContext() {
        return topContext;
    }
}
