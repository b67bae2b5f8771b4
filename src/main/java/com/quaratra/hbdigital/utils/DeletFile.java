/*
 * Recursively deletes every file under a path. Folders themselves are left in place. A plain file
 * path deletes just that file.
 */
package com.quaratra.hbdigital.utils;

import java.io.File;

/**
 * 删除文件夹里的文件或删除文件
 */
public class DeletFile {

    public static void delete(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    delete(f.getPath());
                }
            }
        } else {
            file.delete();
        }
    }
}
