/*
 * Holds shared string constants, each equal to its own field name in lower case, so every caller
 * uses the same spelling.
 */
package com.quaratra.hbdigital.utils;

/**
 * 各种常量
 */
public class ConstantUtil {
    public static final String TOKEN = "token";//token名字
    public static final String HOST = "host";//host名字
    public static final String ISHY = "ishy";//是否是会员
    public static final String ISYC = "isyc";
    public static final String ISYCTK = "isyctk";
    public static final String ISONE = "isone";
    public static final String LSLIST = "lslist";//历史记录
    public static final String ISJFGM = "isjfgm";//是否积分购买成功
    public static final String GGSLH = "ggslh";
}
