package com.quaratra.hbdigital.javabean;

import java.util.List;

/**
 * 会员页文案与套餐（GETWAINFO 的 data）
 */
public class MemberFragmentBean {
    public List<Membershipplan> membershipplan;
    public List<String> agreement;

    public static class Membershipplan {
        public String packgeid;
        public String package_name;
        public String current_price;
        public String original_price;
        /** 本地选中状态 */
        public boolean isxz;
    }
}
