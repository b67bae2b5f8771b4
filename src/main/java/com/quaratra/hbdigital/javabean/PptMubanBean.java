package com.quaratra.hbdigital.javabean;

/**
 * PPT 模板筛选项（行业/风格/颜色，本地列表）
 */
public class PptMubanBean {
    public String name;
    public boolean isxz;
}
