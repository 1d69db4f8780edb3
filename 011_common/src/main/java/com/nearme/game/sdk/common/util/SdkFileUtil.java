package com.nearme.game.sdk.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SdkFileUtil {


    public static List<String> getDirFiles(String dirPath) {
        File f = new File(dirPath);
        File[] files = f.listFiles();
        if (files == null) {
            return null;
        }
        List<String> s = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i].getAbsolutePath();
            s.add(fileName);
        }
        return s;
    }

    public static byte[] getFileByteArray(String name) {
        byte[] b = null;
        File file = new File(name);
        if(file.exists()){
            int byte_size = 1024;
            b=new byte[byte_size];
            try (FileInputStream file_in = new FileInputStream(file);
                 ByteArrayOutputStream out = new ByteArrayOutputStream(byte_size)) {


                int len;
                while ((len = file_in.read(b)) != -1) {
                    out.write(b, 0, len);
                }
                b = out.toByteArray();
            } catch (IOException e) {
                return null;
            }
        }
        return b;
    }
    public static void safelyDeleteFile(String path) {
        File file = new File(path);
        safelyDeleteFile(file);
    }

    public static void safelyDeleteFile(File file) {
        if (file.exists()) file.delete();
    }

}
