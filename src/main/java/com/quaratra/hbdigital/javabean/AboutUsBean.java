package com.quaratra.hbdigital.javabean;

/**
 * 版本信息（GETVERSION 的 data.appInfo.androidApp）
 */
public class AboutUsBean {
    public String version;
    public int versionnum;
    public String changeLog;
    public String download;
}
