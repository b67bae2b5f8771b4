/*
 * File checks by path string. deleteFile returns false for folders, missing paths or a failed
 * delete.
 */
package com.quaratra.hbdigital.utils;

import java.io.File;

/**
 * 文件
 */
public class FileUtils {

    public static boolean isFileExists(String path) {
        return new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
