/*
 * Flat set of login and connection states; it declares constants only.
 */
package com.melrolia.cloudagent;

public enum OAUTH_STATE {
    NONE,
    CLOUD_LOGIN_SUCCESS,
    CLOUD_BAIDU,
    CLOUD_SUGARSYNC,
    CLOUD_MANGO,
    LAN,
    LAN_FAILED,
    LAN_SUCCESS,
    FAILED,
    SUCCESS,
}
