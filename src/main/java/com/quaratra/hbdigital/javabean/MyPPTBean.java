package com.quaratra.hbdigital.javabean;

/**
 * 我的PPT列表项
 */
public class MyPPTBean {
    public String pptsid;
    public String title;
    public String ppturl;
    /** 本地选中状态 */
    public boolean isxz;
}
