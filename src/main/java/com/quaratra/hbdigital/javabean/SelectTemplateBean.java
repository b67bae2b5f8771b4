package com.quaratra.hbdigital.javabean;

/**
 * PPT 模板（GETPPTMBLIST 的 data.list）
 */
public class SelectTemplateBean {
    public String templateIndexId;
    public String image;
    /** 本地选中状态 */
    public boolean isxz;
}
