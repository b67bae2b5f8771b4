package com.quaratra.hbdigital.javabean;

/**
 * 文件格式转换入口（本地列表）
 */
public class FileFormatConversionBean {
    public String type;
    public String name;
    public String gstype;
}
