package com.quaratra.hbdigital.javabean;

/**
 * 模板参数的可选项（本地列表）
 */
public class UtilitiesPlBean1 {
    public String name;
    public boolean isxz;
}
