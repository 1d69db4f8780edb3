package com.nearme.plugin.framework;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    private static final String TAG = "MD5Util";

    /**
     * 计算文件内容的MD5，返回小写十六进制串；文件不可读时返回空串
     */
    public static String generateMD5(String path) {
        StringBuilder md5 = new StringBuilder();
        try (InputStream is = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            for (byte b : digest.digest()) {
                md5.append(String.format("%02x", b));
            }
        } catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
            return "";
        }
        return md5.toString();
    }
}
