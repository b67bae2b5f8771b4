package com.quaratra.hbdigital.javabean;

import java.util.List;

/**
 * 模板参数（GETMBINFO 的 data.paramlist）
 */
public class UtilitiesPlBean {
    /** select / length / 其他 */
    public String param_type;
    public String param_key;
    public String param_name;
    public String placeholder;
    public List<String> placeolderarr;
    /** 本地输入值：输入框的文字，select 参数为选中的选项，初始为空 */
    public String srz = "";
}
