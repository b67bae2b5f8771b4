package com.quaratra.hbdigital.eventbus;

/**
 * PPT 模板筛选项：type "1" 行业，"2" 风格，其余颜色；name 为选中项
 */
public class MubanrEventBus {
    public String type;
    public String name;

    public MubanrEventBus(String type, String name) {
        this.type = type;
        this.name = name;
    }
}
