package com.quaratra.hbdigital.javabean;

/**
 * 首页/创作工具列表项（GETAPPMODULE 的 data.list）
 */
public class HomeListBean {
    public String image;
    public String template_name;
    /** "1" 打开 Utilities，"3" 打开 FileFormatConversion，其余暂未开放 */
    public String toolcate;
    public String template_type;
}
