/*
 * Receives the results that TcyListenerWrapper forwards, such as its login codes.
 */
package com.ct108.sdk.usercenter;

import java.util.HashMap;

public interface ActionCallback {
    void onCallback(int code, String msg, HashMap<String, Object> data);
}
