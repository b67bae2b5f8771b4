package com.quaratra.hbdigital.javabean;

/**
 * 创作记录分类（CZFL 的 data.list）
 */
public class CreationRecordTypeBean {
    public String template_name;
    public String template_type;
    /** 本地选中状态 */
    public boolean isxz;
}
