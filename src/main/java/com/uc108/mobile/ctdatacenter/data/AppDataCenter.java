/*
 * Keeps one shared game id and ext-info JSON, written by CT108SDKManager.init and read by login,
 * the dialogs and the real-name config request.
 */
package com.uc108.mobile.ctdatacenter.data;

import org.json.JSONObject;

// the game id and ext info that login requests send
public class AppDataCenter {
    private static AppDataCenter only = new AppDataCenter();
    /**
     * 0 until init sets it.
     */
    private int gameID;
    private JSONObject extInfo;

    public static AppDataCenter getInstance() {
        return only;
    }

    public int getGameID() {
        return gameID;
    }

    public void setGameID(int gameID) {
        this.gameID = gameID;
    }

    public JSONObject getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(JSONObject extInfo) {
        this.extInfo = extInfo;
    }
}
