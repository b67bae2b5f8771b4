package com.quaratra.hbdigital.eventbus;

/**
 * 选中的转换格式，type 为格式名
 */
public class AiVideorEventBus {
    public String type;

    public AiVideorEventBus(String type) {
        this.type = type;
    }
}
