package com.quaratra.hbdigital.eventbus;

/**
 * 模板参数中选中的选项，name 为选项文字
 */
public class UtilitiesEventBus {
    public String name;

    public UtilitiesEventBus(String name) {
        this.name = name;
    }
}
