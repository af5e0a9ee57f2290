/*
 * Reports a form's result; submit passes code 0 and the service's message on success.
 */
package com.ct108.sdk.identity.listener;

import java.util.HashMap;

public interface MCallBack {
    void onCompleted(int code, String msg, HashMap<String, Object> objectHashMap);
}
