/*
 * Checks, after a successful login, whether the game demands real-name authentication and, if so,
 * opens the form that collects it. The config request carries the game id from AppDataCenter, and
 * the decision also reads the stored UserProfile, which the login reply has just updated. Failures
 * are only logged: no prompt appears and no caller hears of them.
 */
package com.ct108.sdk.identity.logic;

import com.ct108.sdk.CT108SDKManager;
import com.ct108.sdk.core.RequestListener;
import com.ct108.sdk.core.RequestManager;
import com.ct108.sdk.core.SDKLogger;
import com.ct108.sdk.identity.ui.RealNameAuthenticationDialog;
import com.ct108.sdk.profile.ProfileManager;
import com.uc108.mobile.ctdatacenter.data.AppDataCenter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RealNameHelper {
    /**
     * Asks for the game's real-name config; when it requires real names and the user is not
     * authenticated yet, the real-name dialog prompts the user.
     */
    public static void obtainRealNameConfigAndRegister() {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("GameID", AppDataCenter.getInstance().getGameID());
        RequestManager manager = RequestManager.getInstance();
        manager.sendManagedRequest(manager.tokenGetRequest(manager.getRealNameConfigUrl(), "RealName/Config", request, new RequestListener() {
            @Override
            public void onSuccess(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
                // A reply without NeedRealName reads as false and never prompts; the profile flag
                // comes from the latest User record.
                if (response.optBoolean("NeedRealName") && !ProfileManager.getInstance().getUserProfile().isRealNameAuthention()) {
                    // Scene type 1 travels with the authentication request; with no callback, the
                    // result shows only as a toast.
                    new RealNameAuthenticationDialog(CT108SDKManager.getInstance().getTopContext(), null)
                            .setSceneType(1)
                            .show();
                }
            }

            @Override
            public void onFailure(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest) {
                // The whole reply goes to the log.
                SDKLogger.error("real name config refused: " + response);
            }

            @Override
            public void onNetworkFailure(String endpoint, Map<String, Object> request, Map<String, Object> plainRequest) {
                SDKLogger.error("real name config not reached");
            }
        }));
    }
}
