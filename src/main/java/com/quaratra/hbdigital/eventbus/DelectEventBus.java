package com.quaratra.hbdigital.eventbus;

/**
 * 错题已删除，刷新错题列表
 */
public class DelectEventBus {
    public String type;

    public DelectEventBus(String type) {
        this.type = type;
    }
}
