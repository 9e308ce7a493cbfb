/*
 * Shared integer and string constants for the cloud agent: operation status codes, login package
 * and intent names per service, server ids, root folders, and app identifiers.
 */
package com.melrolia.cloudagent;

public class CloudAgentConstants {
    /**
     * Status codes run from 0 to 12 with no gaps; SUCCESS is 0.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = 1;
    public static final int FILENOTFOND = 2;
    public static final int CONNECTFAIL = 3;
    public static final int FILEISNOTSUPPORTTHUMNAIL = 4;
    public static final int THEFILEISNOTPRESENTONSERVER = 5;
    public static final int CLOUD_DOWNLOADING = 6;
    public static final int CLOUD_UPLOADING = 7;
    public static final int CLOUD_DOWNLOAD_CANCEL = 8;
    public static final int CLOUD_UPLOAD_CANCEL = 9;
    public static final int NOLOGINININFO = 10;
    public static final int LOGINFAIL = 11;
    public static final int WAITLISTFILES = 12;
    /**
     * Login-related names: one intent string, plus one package string per supported service.
     */
    public static final String CLOUDAGENT_LOGIN_INTENT = "com.melrolia.cloudagent.RegisterStatus";
    public static final String CLOUDAGENT_LOGIN_PACKAGE_SUGARSYNC = "com.melrolia.cloudagent.sugarsync";
    public static final String CLOUDAGENT_LOGIN_PACKAGE_BAIDU = "com.melrolia.cloudagent.baidulogin";
    public static final String CLOUDAGENT_LOGIN_PACKAGE_LAN = "com.melrolia.wirelesshd";
    public static final String CLOUDAGENT_LOGIN_PACKAGE_MANGO = "com.melrolia.cloudagent.mangologin";

    /**
     * Server ids are 1, 2, 4 and 5, all distinct, so an int server value maps to at most one
     * service.
     */
    public static final int CLOUDSERVER_ID_SUGARSYNC = 1;
    public static final int CLOUDSERVER_ID_BAIDU = 2;
    public static final int CLOUDSERVER_ID_LAN = 4;
    public static final int CLOUDSERVER_ID_CLOUD = 5;
    /**
     * Root directories on each service, together with per-service app identifier strings.
     */
    public static final String CLOUD_SUGARSYNC_ROOT_DIR = "/SugarSync/magicBriefcase";
    public static final String CLOUD_BAIDU_ROOT_DIR = "/Baidu/apps/Contacts_App";
    public static final String FILEMANAGER_IDENTIFY_APPID_SUGARSYNC = "com.melrolia.filemanager.SugarSync";
    public static final String FILEMANAGER_IDENTIFY_APPID_BAIDU = "com.melrolia.filemanager.Baidu";
}
