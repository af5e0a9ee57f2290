package com.ct108.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {
    /**
     * Spaces become '+', as in form encoding; the raw text comes back if UTF-8 is not supported.
     */
    public static String UrlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * A name that the service gave, and that the user has not chosen yet, is made of digits only
     * and can still be modified.
     */
    public static boolean isNameCanBeModify(String name) {
        // Null and empty names give false. For example, 10086 gives true and a10086 gives false.
        return name != null && name.matches("[0-9]+");
    }
}
