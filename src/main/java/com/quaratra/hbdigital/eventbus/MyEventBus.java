package com.quaratra.hbdigital.eventbus;

/**
 * 切换到会员页
 */
public class MyEventBus {
    public String type;

    public MyEventBus(String type) {
        this.type = type;
    }
}
