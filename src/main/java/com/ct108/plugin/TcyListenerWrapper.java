/*
 * Holds one process-wide ActionCallback and forwards login outcomes to it, coded LOGIN_SUCCEEDED
 * or LOGIN_FAILED; a call made before any listener is set is dropped.
 */
package com.ct108.plugin;

import com.ct108.sdk.usercenter.ActionCallback;

import java.util.HashMap;

public class TcyListenerWrapper {
    public static final int LOGIN_SUCCEEDED = 1;
    public static final int LOGIN_FAILED = 2;

    private static TcyListenerWrapper only = new TcyListenerWrapper();
    private ActionCallback listener;

    public static TcyListenerWrapper getInstance() {
        return only;
    }

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    /**
     * A null listener makes this a no-op, so callers need not check first.
     */
    public void onCallback(int code, String msg, HashMap<String, Object> data) {
        if (listener != null) {
            listener.onCallback(code, msg, data);
        }
    }
}
