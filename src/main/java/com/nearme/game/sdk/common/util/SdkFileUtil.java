/*
 * File helpers that list a directory's entries as absolute paths, read a whole file into memory
 * and delete a file if it exists.
 */
package com.nearme.game.sdk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SdkFileUtil {


    /**
     * Returns null, not an empty list, when the path is not a readable directory, because
     * listFiles gives null there. Subdirectories are included, and the entries come in no
     * guaranteed order.
     */
    public static List<String> getDirFiles(String dirPath) {
        File f = new File(dirPath);
        File[] files = f.listFiles();
        if (files == null) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getAbsolutePath();
            paths.add(fileName);
        }
        return paths;
    }

    /**
     * Copies through a 1024-byte buffer into a growing stream. A missing file returns null and an
     * I/O error also returns null, while an existing empty file returns an empty array.
     */
    public static byte[] getFileByteArray(String name) {
        byte[] bytes = null;
        File file = new File(name);
        if(file.exists()){
            int byte_size = 1024;
            bytes=new byte[byte_size];
            try (FileInputStream file_in = new FileInputStream(file);
                 ByteArrayOutputStream out = new ByteArrayOutputStream(byte_size)) {


                int len;
                while ((len = file_in.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                }
                bytes = out.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }
        return bytes;
    }
    public static void safelyDeleteFile(String path) {
        File file = new File(path);
        safelyDeleteFile(file);
    }

    public static void safelyDeleteFile(File file) {
        // The boolean result of delete is ignored, so the caller cannot tell whether the file was
        // removed.
        if (file.exists()) file.delete();
    }

}
