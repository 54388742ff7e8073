/*
 * Deletes a directory tree depth-first and reports whether the path is gone.
 */
package com.mellavan.omp.utils;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtil {

    /** 删除目录及其中的一切；之后目录不存在时为 true */
    public static boolean DeleteFolder(String path) {
        delete(new File(path));
        return !new File(path).exists();
    }

    private static void delete(File file) {
        // This is null for files or missing paths; children go first because a non-empty directory
        // won't delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
