package com.quaratra.hbdigital.javabean;

import java.util.List;

/**
 * 生成的大纲（CWBSCDG / WDSCDG 的 data）
 */
public class WbGenerateBean {
    public String dagangsid;
    public Outline outline;

    public static class Outline {
        public String title;
        public String subTitle;
        public List<Chapters> chapters;
    }

    public static class Chapters {
        public String chapterTitle;
        public List<ChapterContents> chapterContents;
    }

    public static class ChapterContents {
        public String chapterTitle;
    }
}
