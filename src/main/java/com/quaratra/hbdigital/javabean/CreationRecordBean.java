package com.quaratra.hbdigital.javabean;

/**
 * 错题本列表项
 */
public class CreationRecordBean {
    public String qid;
    public String question_text;
    public String question_image;
    public String created_at;
    /** 本地选中状态 */
    public boolean isxz;
}
