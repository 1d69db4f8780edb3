package com.nearme.plugin.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressLint("NewApi")
public final class PluginLoader {

    public static synchronized boolean installPlugin(final Context context, final String pluginName,
                                                     final String defaultAssetName) {

        long time1 = System.currentTimeMillis();

        String matchedAsset = null;
        int assertVersion = Integer.MIN_VALUE;
        String matchedVersion = null;

        Pattern pattern = PathUtils.createPluginPattern(pluginName);
        String[] assetDirFiles = null;

        if (!TextUtils.isEmpty(defaultAssetName)) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(getAssetPath(defaultAssetName));
                assetDirFiles = new String[]{
                        defaultAssetName,
                };
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (assetDirFiles == null) {
            try {
                assetDirFiles = context.getAssets().list("nearme");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (assetDirFiles != null) {
            for (String itemFileName : assetDirFiles) {
                Matcher matcher = pattern.matcher(itemFileName);
                if (matcher.matches()) {
                    matchedAsset = matcher.group(0);
                    matchedVersion = matcher.group(2);
                    break;
                }
            }
        }
        if (matchedAsset != null && matchedVersion != null) {
            assertVersion = Integer.parseInt(matchedVersion);
        } else if (TextUtils.isEmpty(matchedAsset)) {
            LogUtils.log("PluginLoader",
                    "installPlugin match assert package failed！");
        }


        int updateVersion = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(pluginName);
        String pluginUpdatePath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
        if (!TextUtils.isEmpty(pluginUpdatePath) && !(new File(pluginUpdatePath).exists())) {
            updateVersion = Integer.MIN_VALUE;
        }

        boolean isInstalled;
        int curVersion = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);
        if (updateVersion <= curVersion && assertVersion <= curVersion) {
            isInstalled = true;
            LogUtils.log("PluginLoader",
                    "installPlugin already installed curVersion = " + curVersion);
        } else {
            if (assertVersion < updateVersion) {
                LogUtils.log("PluginLoader",
                        "installPlugin update install curVersion = " + curVersion + " updateVersion = " + updateVersion);
                isInstalled = applyPendingUpdate(context, pluginName, curVersion, updateVersion);
            } else {
                LogUtils.log("PluginLoader",
                        "installPlugin install new assert  curVersion = " + curVersion + " assertVersion = " + assertVersion);
                isInstalled = installFromAssets(context, matchedAsset, pluginName, curVersion, assertVersion);
            }
            if (Integer.MIN_VALUE != curVersion && isInstalled) {
                String apkPaht;
                try {
                    apkPaht = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                    File zipFile = new File(apkPaht);
                    zipFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long time2 = System.currentTimeMillis();
        LogUtils.log("PluginLoader",
                "installPlugin success = " + isInstalled + " time cost is = " + (time2 - time1));
        return isInstalled;
    }

    private synchronized static boolean installFromAssets(final Context context, final String assetName, final String pluginName, int curVersion, int assertVersion) {
        boolean result = false;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(getAssetPath(assetName));
            String tempFile = PathUtils.getPluginTempPath(context, pluginName, assertVersion);

            FileUtil.safelyDeleteFile(tempFile);

            result = FileUtil.copyFile(inputStream, tempFile);

            if (result) {
                String currentFile = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                boolean update = false;
                if (Integer.MIN_VALUE != curVersion && isNotNewerApk(context, currentFile, tempFile)) {
                    update = true;
                }
                if (update) {
                } else {
                    result = replacePluginFile(context, PathUtils.getPluginInstallPath(context, pluginName, assertVersion), tempFile, pluginName, assertVersion, false);
                }
            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static boolean applyPendingUpdate(Context context, String pluginName, int curVersion, int updateVersion) {
        String currentFile;
        String pluginUpdatePath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);

        boolean result = false;
        if (new File(pluginUpdatePath).exists()) {
            try {
                currentFile = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                boolean update = isNotNewerApk(context, currentFile, pluginUpdatePath);
                if (update) {
                    result = true;
                } else {
                    result = replacePluginFile(context, PathUtils.getPluginInstallPath(context, pluginName, updateVersion), pluginUpdatePath, pluginName, updateVersion, true);
                }
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    private synchronized static boolean replacePluginFile(Context context, String destFile, String sourceFile,
                                                          String pluginName, int newVersion, boolean needExtractLib) {
        boolean result = false;
        try {
            File dest = new File(destFile);
            FileUtil.safelyDeleteFile(dest);

            File sourceF = new File(sourceFile);
            if (sourceF.exists()) {
                result = sourceF.renameTo(dest);
                if (!result) {
                    result = FileUtil.copyFile(sourceFile, destFile);
                    if (result) {
                        sourceF.delete();
                    }
                }
            }
            if (result) {
                PathUtils.updateVersionCache(pluginName, newVersion);
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginName, newVersion);
                PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginName, newVersion);

                try {
                    if (needExtractLib) {
                        String path = PathUtils.getLibPath(context);
                        result = extractLibs(destFile, path);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    private static boolean isNotNewerApk(Context context, String currentFile, String newFile) {
        boolean isUselessPatch = false;
        int oriVersionCode = ApkFileParser.getVersionCode(context, currentFile);
        int patchVersionCode = ApkFileParser.getVersionCode(
                context, newFile);
        if (-1 != oriVersionCode &&
                -1 != patchVersionCode &&
                patchVersionCode <= oriVersionCode) {
            isUselessPatch = true;
        }
        return isUselessPatch;
    }

    private static boolean extractLibs(String apkFile, String dirPath) {
        long time1 = System.currentTimeMillis();
        boolean result = true;

        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }

        ZipFile zipFile = null;
        String prefer = null;
        try {
            zipFile = new ZipFile(apkFile);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                String zipEntryName = zipEntry.getName();
                if (!zipEntryName.endsWith(File.separator)) {
                    File filePath = new File(dirPath + zipEntryName);
                    while (null != filePath) {
                        if (filePath.getName().equals(Build.CPU_ABI)) {
                            prefer = Build.CPU_ABI;
                            break;
                        } else if (Build.VERSION.SDK_INT > 7 &&
                                filePath.getName().equals(Build.CPU_ABI2) && null == prefer) {
                            prefer = Build.CPU_ABI2;
                            continue;
                        } else if (Build.CPU_ABI.equals("x86") && null == prefer) {
                            if (filePath.getName().equals("armeabi") ||
                                    filePath.getName().equals("armeabi-v7a")) {
                                prefer = filePath.getName();
                                continue;
                            }
                        }
                        filePath = filePath.getParentFile();
                    }
                }

            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (result && null != prefer) {
            ZipFile zipFile1 = null;
            String name;
            byte[] buffer = new byte[4096];
            try {
                zipFile1 = new ZipFile(apkFile);
                Enumeration<?> entries = zipFile1.entries();
                while (entries.hasMoreElements()) {

                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String entryName = entry.getName();
                    if (!entryName.endsWith(File.separator)) {
                        File filePath = new File(dirPath + entryName);
                        boolean isPrefered = false;

                        int i = entryName.lastIndexOf(File.separator);
                        if (i != -1) {
                            name = entryName.substring(i + 1);
                        } else {
                            name = entryName;
                        }

                        File targetFile = new File(dirPath + name);

                        while (null != filePath) {
                            if (filePath.getName().equals(prefer)) {
                                isPrefered = true;
                                break;
                            }
                            filePath = filePath.getParentFile();
                        }
                        if (isPrefered) {
                            File parentPath = targetFile.getParentFile();
                            if (!parentPath.exists()) {
                                parentPath.mkdirs();
                            }

                            InputStream in = null;
                            FileOutputStream out = null;
                            try {
                                in = zipFile1.getInputStream(entry);
                                out = new FileOutputStream(targetFile);
                                int len;
                                while ((len = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, len);
                                }
                            } catch (IOException e) {
                                result = false;
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    if (in != null) {
                                        in.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!result) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } finally {

                try {
                    if (null != zipFile1)
                        zipFile1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long time2 = System.currentTimeMillis();
        LogUtils.log("PluginLoader", "PluginLoader extractLibs time cost is : " + (time2 - time1));
        return result;
    }

    private static String getAssetPath(String fileName) {
        StringBuilder dirNamePath = new StringBuilder();
        dirNamePath.append("nearme").append(File.separator).append(fileName);
        return dirNamePath.toString();
    }
}
