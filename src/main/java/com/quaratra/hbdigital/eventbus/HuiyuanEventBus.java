package com.quaratra.hbdigital.eventbus;

/**
 * 会员状态已更新
 */
public class HuiyuanEventBus {
    public String type;

    public HuiyuanEventBus(String type) {
        this.type = type;
    }
}
