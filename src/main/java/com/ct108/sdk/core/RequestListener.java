/*
 * Receives a request's outcome: onSuccess and onFailure also get the JSON reply, onNetworkFailure
 * gets none; each gets the endpoint and both request maps.
 */
package com.ct108.sdk.core;

import java.util.Map;

import org.json.JSONObject;

public interface RequestListener {
    void onSuccess(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest);

    void onFailure(String endpoint, Map<String, Object> request, JSONObject response, Map<String, Object> plainRequest);

    void onNetworkFailure(String endpoint, Map<String, Object> request, Map<String, Object> plainRequest);
}
