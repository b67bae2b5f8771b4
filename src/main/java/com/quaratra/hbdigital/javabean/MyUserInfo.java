package com.quaratra.hbdigital.javabean;

/**
 * 用户信息（GETUSERINFO 的 data.userinfo）
 */
public class MyUserInfo {
    public String cover;
    public String nickname;
    public String bid;
    /** "common" 为非会员 */
    public String viptype;
    public String vipovertime;
}
