/*
 * Pairs a user name with a password; Ct108UserUtils stores and restores it, and UserLoginHelper
 * sends it.
 */
package com.uc108.mobile.tcy.userlibrary;

public class UserInfo {
    private String name;
    private String password;

    public UserInfo(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }
}
