package com.quaratra.hbdigital.javabean;

/**
 * 版本更新弹窗所用数据
 */
public class VersionUpgradeBean {
    public int id;
    public String version_name;
    public int version_code;
    public String content;
    public String is_must_update;
    public String file_url;
}
