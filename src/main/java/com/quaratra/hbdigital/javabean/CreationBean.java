package com.quaratra.hbdigital.javabean;

/**
 * 创作记录（CZJLLIST 的 data.list）
 */
public class CreationBean {
    public String id;
    public String template_res;
    /** 本地选中状态 */
    public boolean isxz;
}
