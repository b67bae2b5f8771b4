package com.quaratra.hbdigital.javabean;

/**
 * PDF 转换目标格式（本地列表）
 */
public class TypePdfBean {
    public String id;
    public String name;
    public boolean isxz;
}
