package com.quaratra.hbdigital.javabean;

/**
 * 支付参数（GETPAYCS 的 data）
 */
public class PlayBean {
    /** 支付宝订单串 */
    public String zfb_orderInfo;
    /** 微信支付订单 */
    public WxOrderInfo wx_orderInfo;

    public static class WxOrderInfo {
        public String appid;
        public String partnerid;
        public String prepayid;
        public String noncestr;
        public String timestamp;
        public String packtab;
        public String sign;
    }
}
