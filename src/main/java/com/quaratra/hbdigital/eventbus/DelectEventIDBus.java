package com.quaratra.hbdigital.eventbus;

/**
 * 列表项操作：type "1" 选中、"2" 取消选中（url 为条目 id），"3" 预览/下载（wyid、url 为文件）
 */
public class DelectEventIDBus {
    public String wyid;
    public String url;
    public String type;

    public DelectEventIDBus(String wyid, String url, String type) {
        this.wyid = wyid;
        this.url = url;
        this.type = type;
    }
}
