package com.quaratra.hbdigital.eventbus;

/**
 * type 为 "1" 时打开图片选择
 */
public class MessageEventBus {
    public String type;

    public MessageEventBus(String type) {
        this.type = type;
    }
}
