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

@SuppressLint({"NewApi"})
public final class PluginLoader {
    public static int STATUS_ALREADY_INSTALLED = 1;
    public static int STATUS_INSTALLED = 2;
    public static int STATUS_NOT_INSTALLED = 0;

    // Installs the newest available copy of the plugin, picking among the bundled asset, a
    // downloaded update and the version already recorded as installed. It returns
    // STATUS_ALREADY_INSTALLED, STATUS_INSTALLED or STATUS_NOT_INSTALLED. It throws when no
    // bundled asset matches and nothing is installed yet.
    public static synchronized int installPlugin(Context context, String pluginName, String pluginVersionName) {
        Matcher pluginMatcher;
        int status = STATUS_NOT_INSTALLED;
        long ls = System.currentTimeMillis();
        Pattern pluginPattern = PathUtils.createPluginPattern(pluginName);
        String[] pluginList = null;
        if (!TextUtils.isEmpty(pluginVersionName)) {
            try {
                // Opening the named asset only checks that it exists. When it does, only that name
                // is matched against the pattern. Otherwise every file in the asset directory is
                // scanned.
                context.getAssets().open(getAssetPath(pluginVersionName));
                pluginList = new String[1];
                pluginList[0] = pluginVersionName;
            } catch (IOException e) {
                pluginList = null;
            }
        }
        if (pluginList == null) {
            try {
                pluginList = context.getAssets().list("nearme");
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        String pluginString = null;
        String pluginVersionCodeString = null;
        if (pluginList != null) {
            for (String f : pluginList) {
                pluginMatcher = pluginPattern.matcher(f);
                if (pluginMatcher.matches()) {
                    // Group 0 is the whole asset file name, used later to open it. Group 2 is
                    // parsed as its version code. The first matching name wins.
                    pluginString = pluginMatcher.group(0);
                    pluginVersionCodeString = pluginMatcher.group(2);
                    break;
                }
            }
        }
        int pluginVersionFromSP = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);
        int pluginVersionFromApkName;
        if (pluginVersionCodeString != null) {
            pluginVersionFromApkName = Integer.parseInt(pluginVersionCodeString);
        } else {
            // Integer.MIN_VALUE from the preferences means no version has ever been installed.
            // With no bundled asset either, there is nothing to fall back on.
            if (Integer.MIN_VALUE == pluginVersionFromSP) {
                throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
            }
            pluginVersionFromApkName = Integer.MIN_VALUE;
        }
        int pluginVersionFromUpdate = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(pluginName);
        String updatePluginPath = PathUtils.getPluginUpdatePath(context, pluginName, pluginVersionFromUpdate);
        // A recorded update version whose file no longer exists is treated as absent. An empty
        // path keeps the recorded value.
        if (!(TextUtils.isEmpty(updatePluginPath) || new File(updatePluginPath).exists())) {
            pluginVersionFromUpdate = Integer.MIN_VALUE;
        }
        // The stored installed version must be at least both candidates to skip work.
        // Integer.MIN_VALUE marks a candidate as absent. For example, stored 5, asset 5 and no
        // update means nothing is installed again.
        if (pluginVersionFromUpdate <= pluginVersionFromSP && pluginVersionFromApkName <= pluginVersionFromSP) {
            LogUtils.log("PluginLoader", "installPlugin already installed curVersion = " + pluginVersionFromSP);
            status = STATUS_ALREADY_INSTALLED;
        } else {
            boolean ret;
            // On a tie between asset and update the bundled asset is used, so an update is taken
            // only when strictly newer.
            if (pluginVersionFromApkName < pluginVersionFromUpdate) {
                LogUtils.log("PluginLoader", "installPlugin from update curVersion = " + pluginVersionFromSP + " updateVersion = " + pluginVersionFromUpdate);
                ret = installFromUpdate(context, pluginName, pluginVersionFromSP, pluginVersionFromUpdate);
            } else {
                LogUtils.log("PluginLoader", "installPlugin from assert curVersion = " + pluginVersionFromSP + " assertVersion = " + pluginVersionFromApkName);
                if (TextUtils.isEmpty(pluginString)) {
                    throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
                }
                ret = installFromAssets(context, pluginString, pluginName, pluginVersionFromSP, pluginVersionFromApkName);
            }
            if (ret) {
                status = STATUS_INSTALLED;
                // After a successful install the file of the previously installed version is
                // removed. Integer.MIN_VALUE means there was none.
                if (Integer.MIN_VALUE != pluginVersionFromSP) {
                    try {
                        new File(PathUtils.getPluginInstallPath(context, pluginName, pluginVersionFromSP)).delete();
                    } catch (IOException e22) {
                        e22.printStackTrace();
                    }
                }
            }
        }
        long l2 = System.currentTimeMillis();
        LogUtils.log("PluginLoader", "installPlugin status = " + status + " time cost is = " + (l2 - ls));
        return status;
    }

    // Copies the asset to a temp path first, so a partial copy never lands on the install path.
    private static synchronized boolean installFromAssets(Context context, String fileName, String pluginName, int curVersion, int assertVersion) {
        InputStream inputStream = null;
        boolean ret = false;
        try {
            inputStream = context.getAssets().open(getAssetPath(fileName));
            String assertPluginTempPath = PathUtils.getPluginTempPath(context, pluginName, assertVersion);
            // Clears any leftover temp file from an interrupted earlier run before copying.
            FileUtil.safelyDeleteFile(assertPluginTempPath);
            ret = FileUtil.copyFile(inputStream, assertPluginTempPath);
            if (ret) {
                String pluginPath = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                // Commits unless an installed copy exists whose APK version code is already at
                // least the asset's.
                if (!(Integer.MIN_VALUE != curVersion && isPluginUpToDate(context, pluginPath, assertPluginTempPath))) {
                    ret = commitPlugin(context, PathUtils.getPluginInstallPath(context, pluginName, assertVersion), assertPluginTempPath, pluginName, assertVersion);
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            ret = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return ret;
    }

    // Returns false when the update file is missing or unreadable. It returns true without copying
    // when the installed APK is already at least as new.
    private static boolean installFromUpdate(Context context, String pluginName, int curVersion, int updateVersion) {
        String updatePluginPath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
        if (new File(updatePluginPath).exists()) {
            try {
                return isPluginUpToDate(context, PathUtils.getPluginInstallPath(context, pluginName, curVersion), updatePluginPath) ? true : commitPlugin(context, PathUtils.getPluginInstallPath(context, pluginName, updateVersion), updatePluginPath, pluginName, updateVersion);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return false;
    }

    // Moves srcPath to installDstPath, records the version and extracts native libraries. The
    // destination is deleted first so neither rename nor copy meets an existing file.
    private static synchronized boolean commitPlugin(Context context, String installDstPath, String srcPath, String pluginName, int version) {
        boolean ret = false;
        try {
            FileUtil.safelyDeleteFile(new File(installDstPath));
            File src = new File(srcPath);
            if (src.exists()) {
                // Rename is tried first because it avoids copying. If it fails, for example across
                // filesystems, a copy is made and the source removed afterwards.
                ret = src.renameTo(new File(installDstPath));
                if (!ret) {
                    ret = FileUtil.copyFile(srcPath, installDstPath);
                    if (ret) {
                        src.delete();
                    }
                }
            }
            if (ret) {
                // Installed and update versions are both set to this version before libraries are
                // extracted. A failed extraction therefore still leaves the version recorded.
                PathUtils.updateVersionCache(pluginName, version);
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginName, version);
                PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginName, version);
                try {
                    ret = extractLibs(installDstPath, PathUtils.getLibPath(context));
                    // Optimized dex files left from the previous APK are removed so they are
                    // rebuilt from the new one.
                    File optimizedDexDir = new File(PathUtils.getOptimizedDexPath(context));
                    if (optimizedDexDir.exists()) {
                        for (File f : optimizedDexDir.listFiles()) {
                            FileUtil.safelyDeleteFile(f);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e22) {
            e22.printStackTrace();
            ret = false;
        }
        return ret;
    }

    // Returns true when B's version code is not greater than A's. Equal versions count as up to
    // date. A -1 from either file, meaning unreadable, forces false so the install proceeds.
    private static boolean isPluginUpToDate(Context context, String apkFileA, String apkFileB) {
        int versionA = ApkFileParser.getVersionCode(context, apkFileA);
        int versionB = ApkFileParser.getVersionCode(context, apkFileB);
        return (-1 == versionA || -1 == versionB || versionB > versionA) ? false : true;
    }

    // Makes two passes over the zip. The first picks which ABI directory to use. The second copies
    // every file under that directory flat into abiDestDirPath.
    private static boolean extractLibs(String pluginPath, String abiDestDirPath) {
        long ls = System.currentTimeMillis();
        boolean isSucc = true;
        if (!abiDestDirPath.endsWith(File.separator)) {
            abiDestDirPath = abiDestDirPath + File.separator;
        }
        String libDir = null;
        ZipFile libFile = null;
        try {
            libFile = new ZipFile(pluginPath);
            Enumeration<? extends ZipEntry> entries = libFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                if (!entryName.endsWith(File.separator)) {
                    File dir = new File(abiDestDirPath + entryName);
                    // Walks up each entry's path comparing each directory name. A match on
                    // Build.CPU_ABI ends the walk and may override an earlier choice. CPU_ABI2 is
                    // taken only if nothing was chosen yet. On x86, armeabi or armeabi-v7a are
                    // accepted as a last resort.
                    while (dir != null) {
                        if (dir.getName().equals(Build.CPU_ABI)) {
                            libDir = Build.CPU_ABI;
                            break;
                        } else if (Build.VERSION.SDK_INT > 7 && dir.getName().equals(Build.CPU_ABI2) && libDir == null) {
                            libDir = Build.CPU_ABI2;
                        } else if (Build.CPU_ABI.equals("x86") && libDir == null && (dir.getName().equals("armeabi") || dir.getName().equals("armeabi-v7a"))) {
                            libDir = dir.getName();
                        } else {
                            dir = dir.getParentFile();
                        }
                    }
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            isSucc = false;
        } finally {
            try {
                if (libFile != null) {
                    libFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // When no directory matches any supported ABI, nothing is extracted and the result is
        // still success.
        if (isSucc && libDir != null) {
            libFile = null;
            try {
                libFile = new ZipFile(pluginPath);
                byte[] buffer = new byte[4096];
                Enumeration<? extends ZipEntry> entries = libFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String entryName = entry.getName();
                    if (!entryName.endsWith(File.separator)) {
                        boolean matched = false;
                        File dir = new File(abiDestDirPath + entryName);
                        // libraries are written flat into the destination directory
                        int lastPathSeparatorIndex = entryName.lastIndexOf(File.separator);
                        if (lastPathSeparatorIndex != -1) {
                            entryName = entryName.substring(lastPathSeparatorIndex + 1);
                        }
                        scanLibNameLoop:
                        while (dir != null) {
                            if (!dir.getName().equals(libDir)) {
                                dir = dir.getParentFile();
                            } else {
                                matched = true;
                                break scanLibNameLoop;
                            }
                        }
                        if (matched) {
                            // Files from different subdirectories that share a name overwrite one
                            // another here.
                            File destFile = new File(abiDestDirPath + entryName);
                            destFile.getParentFile().mkdirs();
                            InputStream input = null;
                            FileOutputStream output = null;
                            try {
                                input = libFile.getInputStream(entry);
                                output = new FileOutputStream(destFile);
                                while (true) {
                                    int count = input.read(buffer);
                                    if (count <= 0) {
                                        break;
                                    }
                                    output.write(buffer, 0, count);
                                }
                            } catch (IOException e22) {
                                e22.printStackTrace();
                                isSucc = false;
                            } finally {
                                if (output != null) {
                                    try {
                                        output.close();
                                    } catch (IOException e222) {
                                        e222.printStackTrace();
                                    }
                                }
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e2222) {
                                        e2222.printStackTrace();
                                    }
                                }
                            }
                            // Stops at the first file that fails to copy. Files already written
                            // stay in place.
                            if (!isSucc) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e222222) {
                e222222.printStackTrace();
                isSucc = false;
            } finally {
                try {
                    if (libFile != null) {
                        libFile.close();
                    }
                } catch (IOException e22222) {
                    e22222.printStackTrace();
                }
            }
        }
        long le = System.currentTimeMillis();
        LogUtils.log("PluginLoader", "PluginLoader extractLibs time cost is : " + (le - ls));
        return isSucc;
    }

    // Asset names are resolved relative to the nearme asset directory, the same one listed in
    // installPlugin.
    private static String getAssetPath(String name) {
        return "nearme" + File.separator + name;
    }
}
