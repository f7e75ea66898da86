/*
 * Builds the app's image cache and upload folders under external storage, totals the bytes under
 * the image cache folder, and deletes a folder's contents. Sizing and deleting both walk the tree
 * recursively with listFiles and skip its null result, which covers paths that do not exist or are
 * not directories.
 */
package com.melmedor.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    // 图片加载器的磁盘缓存目录
    public static String getSanjieImageCachePath() {
        return Environment.getExternalStorageDirectory().getPath() + "/melmedor/imagecache";
    }

    // 图片缓存大小，如 "1.25M"
    public static String getMelmedorImageCacheSize() {
        long size = getFolderSize(new File(getSanjieImageCachePath()));
        // Converts bytes to mebibytes with two decimals, so 1310720 bytes / 1024 / 1024 = 1.25
        // gives "1.25M"; the decimal separator follows the default locale.
        return String.format("%.2fM", size / 1024f / 1024f);
    }

    // 上传前保存图片的目录
    public static String getMelmedorUploadPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/melmedor/upload";
    }

    /**
     * 删除目录下的所有文件；deleteThisPath 为true时连目录本身一起删除
     */
    public static void deleteFolderFile(String path, boolean deleteThisPath) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Children are always deleted together with their own folder, so each subfolder is
                // emptied before File.delete, which cannot remove a directory that still has
                // entries.
                deleteFolderFile(f.getPath(), true);
            }
        }
        if (deleteThisPath) {
            file.delete();
        }
    }

    private static long getFolderSize(File file) {
        // A missing path is neither a file nor listable, so it adds 0 to the total.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }
}
