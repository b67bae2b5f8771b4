package com.quaratra.hbdigital.javabean;

/**
 * 错题详情（CTXQ 的 data.question）
 */
public class WrongQuestionDetailsBean {
    public String qid;
    public String question_text;
    public String correct_answer;
    public String error_analysis;
    public String question_image;
}
