/*
 * Marks whether a CloudServer entry is reached over WAN or LAN.
 */
package com.melrolia.cloudagent;

public enum CloudServerType {
    CloudServer_TYPE_WAN,
    CloudServer_TYPE_LAN,
};
