/*
 * Holds the version check reply. When the JSON has no data object, as in a {"code":404} answer,
 * Gson leaves data null.
 */
package com.ld.sdk;

/**
 * The version server's answer, as Gson reads it: {"code":200,"data":{"versionCode":N,"downloadUrl":"..."}}.
 */
public class PluginInfo {

    public int code;
    public DataBean data;

    public static class DataBean {
        //插件版本
        public int versionCode;
        //插件ZIP下载地址
        public String downloadUrl;
    }
}
