package com.nearme.game.sdk.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * 把文件或文件夹压缩到zipPath，条目名为相对srcPath所在目录的路径
     */
    public static void zipFolder(String srcPath, String zipPath) throws IOException {
        File src = new File(srcPath);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath))) {
            // The entry root is the source's own name. Zipping "/d/logs" that holds "a.txt" gives
            // the entry "logs/a.txt".
            zipFile(src, src.getName(), zos);
        }
    }

    private static void zipFile(File file, String entryName, ZipOutputStream zos) throws IOException {
        // Folders get no entry of their own, so an empty folder leaves nothing in the zip.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (null != children) {
                for (File child : children) {
                    zipFile(child, entryName + File.separator + child.getName(), zos);
                }
            }
            return;
        }
        zos.putNextEntry(new ZipEntry(entryName));
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) > 0) {
                zos.write(buffer, 0, len);
            }
        }
        zos.closeEntry();
    }
}
