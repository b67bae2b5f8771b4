package com.quaratra.hbdigital.javabean;

/**
 * 举报建议的图片，url 为空表示添加图片的格子
 */
public class ComplaintsBean {
    public String url;
}
