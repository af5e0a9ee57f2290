/*
 * Carries the game id and optional ext info that CT108SDKManager.init hands to AppDataCenter; the
 * OS name is fixed.
 */
package com.ct108.sdk;

import java.util.Map;

public class AppInfo {
    private int gameId;
    private Map<String, Object> extInfo;

    public AppInfo(int gameId, Map<String, Object> extInfo) {
        this.gameId = gameId;
        this.extInfo = extInfo;
    }

    public int getGameId() {
        return gameId;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    public String getOsName() {
        return "Android";
    }
}
