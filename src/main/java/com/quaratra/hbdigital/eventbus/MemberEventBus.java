package com.quaratra.hbdigital.eventbus;

/**
 * 选中的会员套餐，type 为套餐 packgeid
 */
public class MemberEventBus {
    public String type;

    public MemberEventBus(String type) {
        this.type = type;
    }
}
