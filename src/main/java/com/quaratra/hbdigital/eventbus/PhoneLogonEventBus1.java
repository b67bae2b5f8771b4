package com.quaratra.hbdigital.eventbus;

/**
 * 刷新我的页面用户信息（如支付成功后）
 */
public class PhoneLogonEventBus1 {
    public String type;

    public PhoneLogonEventBus1(String type) {
        this.type = type;
    }
}
