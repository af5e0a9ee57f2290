/*
 * Reports a login attempt: code 0 on success, otherwise the service's status code or -1.
 */
package com.ct108.sdk.identity.listener;

import java.util.HashMap;

public interface OnLoginCompletedListener {
    void onLoginCompleted(int code, String msg, HashMap<String, Object> param);
}
