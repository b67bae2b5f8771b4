package com.quaratra.hbdigital.javabean;

import java.util.List;

/**
 * 文件转换记录（WDZHLIST 的 data.list）
 */
public class FileConversionBean {
    public String original_file_url;
    public String target_extension;
    public String create_time;
    /** "1" 成功，"2" 失败，其余转换中 */
    public String conversion_status;
    public List<String> conversion_result;
}
