package com.quaratra.hbdigital.eventbus;

/**
 * 选中的 PPT 模板，id 为 templateIndexId
 */
public class SelectEventIDBus {
    public String id;

    public SelectEventIDBus(String id) {
        this.id = id;
    }
}
