/*
 * Installs a named plugin APK into app storage, choosing between a copy bundled under the "nearme"
 * assets directory and a downloaded update file by comparing their versions with the installed
 * version stored by PluginFrameworkVersionSpUtils. The two public entry points, installPlugin and
 * install, make the same choice. They match an asset name against the plugin pattern, whose group
 * 2 is the version. They discard the stored update version when its file is gone, and they skip
 * installing when neither candidate beats the current version. The winning file is moved or copied
 * to its versioned install path, then the version cache, MD5, installed version and update version
 * are saved, and for updates the native libraries for the device ABI are unzipped. Both entry
 * points are static synchronized on the class, so installs run one at a time, and after a real
 * replacement the previous version's file is deleted.
 */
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

/**
 * NewApi lint checks are silenced for the whole class; Build.CPU_ABI2 is only read after an
 * SDK_INT > 7 guard.
 */
@SuppressLint("NewApi")
public final class PluginInstaller {



    /**
     * A non-empty apkName that opens under nearme/ limits the asset search to that one file;
     * otherwise the whole nearme asset directory is scanned. Returns true when the plugin is
     * already current or the chosen install succeeds, and throws RuntimeException when there is
     * neither a matching asset nor a stored installed version.
     */
    public synchronized static boolean installPlugin(Context context, String pluginName, String apkName) {
        long startTime = System.currentTimeMillis();
        Pattern pattern = PathUtils.createPluginPattern(pluginName);

        String[] apks = null;
        if (!TextUtils.isEmpty(apkName)) {
            try {
                // Opening and closing the asset only checks that it exists; an IOException leaves
                // apks null so the directory listing below is used instead.
                context.getAssets().open(getAssetPath(apkName)).close();
                apks = new String[] { apkName };
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (apks == null) {
            try {
                apks = context.getAssets().list("nearme");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String pluginApkName = null;
        String assertVersionStr = null;
        if (apks != null) {
            // The first name that fully matches the pattern wins and later matches are ignored;
            // group(0) is the whole file name and group(2) holds its version digits.
            for (String apk : apks) {
                Matcher m = pattern.matcher(apk);
                if (m.matches()) {
                    pluginApkName = m.group(0);
                    assertVersionStr = m.group(2);
                    break;
                }
            }
        }

        int curVersion = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);
        // Integer.MIN_VALUE stands for "no asset found", so it compares lower than any real
        // version in every check below.
        int assertVersion = assertVersionStr != null ? Integer.parseInt(assertVersionStr) : Integer.MIN_VALUE;
        // This exception escapes to the caller, unlike I/O failures, which only lead to a false
        // return.
        if (Integer.MIN_VALUE == assertVersion && Integer.MIN_VALUE == curVersion) {
            // 数据异常且没有apk, 不能使用安装个，直接抛出异常
            throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
        }
        boolean ret = false;
        int updateVersion = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(pluginName);
        // The stored update version counts only while its file is still on disk; a non-empty path
        // whose file is missing resets updateVersion to MIN_VALUE, so the asset or the installed
        // copy decides.
        String updatePath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
        if (!TextUtils.isEmpty(updatePath) && !new File(updatePath).exists()) {
            updateVersion = Integer.MIN_VALUE;
        }

        // Example: curVersion 5, asset 5, update 4 gives "already installed" and nothing is
        // copied; asset 6 with update 7 takes the update branch; asset 6 with no update file takes
        // the asset branch.
        if (updateVersion <= curVersion && assertVersion <= curVersion) {
            LogUtils.log("PluginLoader", "installPlugin already installed curVersion = " + curVersion);
            ret = true;
        } else {// 旧版本或者不存在，尝试安装新版本
            // Ties go to the bundled copy: with asset 7 and update 7, 7 < 7 is false, so the asset
            // is installed.
            if (assertVersion < updateVersion) {
                LogUtils.log("PluginLoader", "installPlugin from update curVersion = " + curVersion + " updateVersion = "
                        + updateVersion);
                ret = installFromUpdate(context, pluginName, curVersion, updateVersion);
            } else {
                LogUtils.log("PluginLoader", "installPlugin from assert curVersion = " + curVersion + " assertVersion = "
                        + assertVersion);
                if (TextUtils.isEmpty(pluginApkName)) {
                    // 数据不为0异常且没有apk, 不能安装， 直接抛出异常
                    throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
                }
                // The asset branch passes updateLibs false, so bundled installs never unzip native
                // libraries.
                ret = installFromAssets(context, pluginApkName, pluginName, curVersion, assertVersion);
            }

            // 不比已安装apk新的包不会提交，旧文件仍在使用
            if (Integer.MIN_VALUE != curVersion && ret && curVersion != PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName)) {
                // 安装成功，删除旧的安装文件
                try {
                    // The stored current version changes only when a commit really happened. A
                    // "not newer" outcome returns true without saving anything, so the old file is
                    // removed only after a real replacement and never on a first install
                    // (curVersion MIN_VALUE). An IOException from building the path is caught here
                    // and does not change ret.
                    new File(PathUtils.getPluginInstallPath(context, pluginName, curVersion)).delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long endTime = System.currentTimeMillis();
        // The log reports the overall outcome and the elapsed milliseconds for both the skip path
        // and the install path.
        LogUtils.log("PluginLoader", "installPlugin success = " + ret + " time cost is = " + (endTime - startTime));
        return ret;
    }

    /**
     * Copies the asset into the temp path for assertVersion, then commits it to the install path
     * unless the installed APK's versionCode is at least as high. When the bundled APK is not
     * newer, result stays true from the copy, so the caller sees success while the stored version
     * is unchanged.
     */
    private synchronized static boolean installFromAssets(Context context, String pluginApkName, String pluginName, int curVersion, int assertVersion) {
        boolean result = false;

        InputStream is = null;
        try {
            is = context.getAssets().open(getAssetPath(pluginApkName));
            String tempPath = PathUtils.getPluginTempPath(context, pluginName, assertVersion);
            // Removing any earlier temp copy first makes copyFile write a fresh file instead of
            // building on what an interrupted run left behind.
            FileUtil.safelyDeleteFile(tempPath);
            result = FileUtil.copyFile(is, tempPath);
            if (result) {
                // copy 安装
                String originPath = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                // This compares manifest versionCodes read from the APK files, not the file-name
                // versions. A first install (curVersion MIN_VALUE) skips the comparison and always
                // commits.
                if (Integer.MIN_VALUE == curVersion || !isVersionNotNewer(context, originPath, tempPath)) {
                    result = commitPluginFile(context, PathUtils.getPluginInstallPath(context, pluginName, assertVersion),
                            tempPath, pluginName, assertVersion, false);
                }

            }
        } catch (IOException e) {
            // Any I/O failure while opening, copying or committing reports false; the finally
            // block still closes the asset stream.
            e.printStackTrace();
            result = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;

    }

    /**
     * Returns false when the update file is gone. Returns true without committing when the update
     * is not newer than the installed APK. Otherwise it commits the update with updateLibs true,
     * so its native libraries are unzipped.
     */
    private static boolean installFromUpdate(Context context, String pluginName, int curVersion, int updateVersion) {
        String fullpath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
        if (new File(fullpath).exists()) {
            try {
                String originPath = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                // If either versionCode cannot be read (-1), isVersionNotNewer is false and the
                // update is committed anyway.
                if (isVersionNotNewer(context, originPath, fullpath)) {
                    return true;
                } else {
                    return commitPluginFile(context, PathUtils.getPluginInstallPath(context, pluginName, updateVersion),
                            fullpath, pluginName, updateVersion, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Moves fromPath to destPath, then records the install in a fixed order: version cache, MD5 of
     * the file now at destPath, installed version, then update version. Only after that does it
     * optionally unzip libraries. Because the versions are saved before extraction, a failed
     * extraction returns false even though the new version is already recorded.
     */
    private synchronized static boolean commitPluginFile(Context context, String destPath, String fromPath, String pluginName,
            int version, boolean updateLibs) {
        boolean result = false;
        try {
            File destFile = new File(destPath);
            // Clearing the destination first gives renameTo a free target, since File.renameTo
            // onto an existing file can fail depending on the platform.
            FileUtil.safelyDeleteFile(destFile);
            File fromFile = new File(fromPath);
            if (fromFile.exists()) {
                // A rename moves the file without copying bytes. If it fails, for example across
                // filesystems, the file is copied and the source is deleted only after a
                // successful copy, so a failed copy keeps the source.
                result = fromFile.renameTo(destFile);

                if (!result) {
                    result = FileUtil.copyFile(fromPath, destPath);
                    if (result) {
                        fromFile.delete();
                    }
                }
            }
            if (result) {// 安装成功
                PathUtils.updateVersionCache(pluginName, version);
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersionMd5(pluginName, MD5Util.generateMD5(destPath));
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginName, version);
                // Setting the update version equal to the installed one makes the next call see
                // updateVersion <= curVersion and skip reinstalling the same file.
                PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginName, version);
                try {
                    // Only library extraction can turn a successful commit into false; a
                    // NullPointerException in that step is swallowed and result stays true.
                    if (updateLibs)
                        result = extractLibs(destPath, PathUtils.getLibPath(context));
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Any other exception, including one from MD5 generation or the preference writes,
            // makes the commit report false.
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Returns true only when both versionCodes parse (not -1) and the new one is less than or
     * equal to the old. Example: old 120 and new 120 gives true; old -1 gives false, so an
     * unreadable installed file never blocks an install.
     */
    private static boolean isVersionNotNewer(Context context, String originPath, String fullpath) {
        int oldVersionCode = ApkFileParser.getVersionCode(context, originPath);
        int newVersionCode = ApkFileParser.getVersionCode(context, fullpath);
        if (-1 != oldVersionCode && -1 != newVersionCode && newVersionCode <= oldVersionCode) {
            return true;
        }
        return false;
    }

    /**
     * Makes two passes over the APK. The first pass picks one ABI directory name. The second pass
     * copies every entry under a directory with that name into path, flattened to bare file names.
     * Returns true when no ABI is found, so the commit succeeds with no libraries written.
     */
    private static boolean extractLibs(String apkFileName, String path) {
        long startTime = System.currentTimeMillis();
        boolean result = true;

        // A trailing separator is needed so that path + entry name forms a child path.
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        ZipFile zipfile = null;
        InputStream in = null;
        FileOutputStream out = null;
        // get ABI of phone the first time
        String abi = null;
        ZipFile abiZipFile = null;
        try {
            // The whole zip is scanned without stopping early; the ABI choice can change as later
            // entries are seen.
            abiZipFile = new ZipFile(apkFileName);
            Enumeration enumeration = abiZipFile.entries();

            while (enumeration.hasMoreElements()) {
                ZipEntry zipentry = (ZipEntry) enumeration.nextElement();
                String zipEntryName = zipentry.getName();
                if (zipEntryName.endsWith(File.separator)) {
                    continue;
                }
                // Each entry is walked from its file name up through every parent directory,
                // including the components of path itself, and each component name is compared
                // with the device ABIs.
                File entryFile = new File(path + zipEntryName);
                while (entryFile != null) {
                    // A match on Build.CPU_ABI always wins and is never replaced. CPU_ABI2 and the
                    // ARM fallbacks only fill an empty choice. Example: on a device with CPU_ABI
                    // armeabi-v7a and CPU_ABI2 armeabi, entries lib/armeabi/a.so then
                    // lib/armeabi-v7a/b.so give armeabi first, then armeabi-v7a.
                    if (entryFile.getName().equals(Build.CPU_ABI)) {
                        abi = Build.CPU_ABI;
                        break;
                    }
                    if (Build.VERSION.SDK_INT > 7 && entryFile.getName().equals(Build.CPU_ABI2)) {
                        if (abi == null) {
                            abi = Build.CPU_ABI2;
                        }
                    } else if (Build.CPU_ABI.equals("x86") && abi == null) {
                        if (entryFile.getName().equals("armeabi") || entryFile.getName().equals("armeabi-v7a")) {
                            abi = entryFile.getName();
                        }
                    }
                    entryFile = entryFile.getParentFile();
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                if (abiZipFile != null) {
                    abiZipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Extraction runs only when the scan succeeded and some entry lies under a usable ABI
            // directory.
            if (result && abi != null) {
                zipfile = new ZipFile(apkFileName);
                byte[] buffer = new byte[4096];
                int len = 0;
                Enumeration enumeration = zipfile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry zipentry = (ZipEntry) enumeration.nextElement();
                    String zipEntryName = zipentry.getName();
                    if (zipEntryName.endsWith(File.separator)) {
                        continue;
                    }
                    File entryFile = new File(path + zipEntryName);
                    String fileName = zipEntryName;
                    int pos = zipEntryName.lastIndexOf(File.separator);
                    if (pos != -1) {
                        fileName = zipEntryName.substring(pos + 1);
                    }
                    // Only the last name component is kept, so lib/armeabi-v7a/libfoo.so is
                    // written to path + libfoo.so.
                    File libFile = new File(path + fileName);
                    boolean isMatch = false;
                    // Any ancestor named exactly abi qualifies, so files in subfolders of the ABI
                    // folder are copied too, all flattened into path.
                    while (entryFile != null) {

                        if (entryFile.getName().equals(abi)) {
                            isMatch = true;
                            break;
                        }
                        entryFile = entryFile.getParentFile();

                    }

                    if (isMatch) {
                        libFile.getParentFile().mkdirs();
                        try {
                            in = zipfile.getInputStream(zipentry);
                            out = new FileOutputStream(libFile);
                            // 写入新文件
                            while ((len = in.read(buffer)) > 0) {
                                out.write(buffer, 0, len);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            result = false;
                        } finally {
                            // 关闭流
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Extraction stops at the first entry that fails to copy; files already
                        // written stay in place.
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
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        long endTime = System.currentTimeMillis();
        // The elapsed time is logged whether extraction succeeded or not.
        LogUtils.log("PluginLoader", "PluginLoader extractLibs time cost is : " + (endTime - startTime));
        return result;
    }

    /**
     * Builds "nearme/" plus the name, the same directory that list("nearme") scans, so probed and
     * listed names open identically.
     */
    private static String getAssetPath(String pluginApkName) {
        return "nearme" + File.separator + pluginApkName;
    }

    /**
     * Makes the same choice as installPlugin, but a missing asset is only logged, never thrown.
     * When no asset matches and both the update version and the installed version are MIN_VALUE,
     * the first check (MIN_VALUE <= MIN_VALUE) returns true without installing anything. Updates
     * go through applyPendingUpdate, and bundled copies go through installFromAssetFile.
     */
    public static synchronized boolean install(final Context context, final String pluginName,
                                                     final String defaultAssetName) {

        long startTime = System.currentTimeMillis();

        String matchedAsset = null;
        int assertVersion = Integer.MIN_VALUE;
        String matchedVersion = null;

        Pattern pattern = PathUtils.createPluginPattern(pluginName);
        String[] assetDirFiles = null;

        if (!TextUtils.isEmpty(defaultAssetName)) {
            InputStream inputStream = null;
            try {
                // This only checks that the asset exists; the stream is closed in finally whether
                // or not the open succeeded.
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
        // A version is parsed only when both the name and group 2 are present. A match whose group
        // 2 is null keeps assertVersion at MIN_VALUE without logging.
        if (matchedAsset != null && matchedVersion != null) {
            assertVersion = Integer.parseInt(matchedVersion);
        } else if (TextUtils.isEmpty(matchedAsset)) {
            LogUtils.log("PluginLoader",
                    "installPlugin match assert package failed！");
        }


        int updateVersion = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(pluginName);
        String pluginUpdatePath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
        // As in installPlugin, an update version whose file is gone is reset to MIN_VALUE before
        // the comparison.
        if (!TextUtils.isEmpty(pluginUpdatePath) && !(new File(pluginUpdatePath).exists())) {
            updateVersion = Integer.MIN_VALUE;
        }

        boolean isInstalled;
        int curVersion = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);
        // Same decision table as installPlugin: skip when neither candidate beats curVersion;
        // otherwise the update wins only when it is strictly higher than the asset.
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
                isInstalled = installFromAssetFile(context, matchedAsset, pluginName, curVersion, assertVersion);
            }
            // An APK no newer than the installed one is not committed, so the installed file stays.
            if (Integer.MIN_VALUE != curVersion && isInstalled && curVersion != PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName)) {
                String apkPath;
                try {
                    // Runs only after a commit changed the stored version, and removes the
                    // previous version's file. An IOException here is logged and does not affect
                    // isInstalled.
                    apkPath = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                    File zipFile = new File(apkPath);
                    zipFile.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long endTime = System.currentTimeMillis();
        LogUtils.log("PluginLoader",
                "installPlugin success = " + isInstalled + " time cost is = " + (endTime - startTime));
        return isInstalled;
    }

    /**
     * Copies the asset to the temp path and commits it unless an existing install's APK has an
     * equal or higher versionCode. In the not-newer case, result stays true from the copy and
     * nothing is recorded.
     */
    private synchronized static boolean installFromAssetFile(final Context context, final String assetName, final String pluginName, int curVersion, int assertVersion) {
        boolean result = false;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(getAssetPath(assetName));
            String tempFile = PathUtils.getPluginTempPath(context, pluginName, assertVersion);

            FileUtil.safelyDeleteFile(tempFile);

            result = FileUtil.copyFile(inputStream, tempFile);

            if (result) {
                String currentFile = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                boolean notNewer = false;
                // With curVersion MIN_VALUE there is no installed file to compare, so the bundled
                // copy is always committed.
                if (Integer.MIN_VALUE != curVersion && isNotNewerApk(context, currentFile, tempFile)) {
                    notNewer = true;
                }
                if (notNewer) {
                } else {
                    // Passing needExtractLib false means bundled installs never unzip native
                    // libraries.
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

    /**
     * Same contract as installFromUpdate, but commits through replacePluginFile and
     * extractPreferredLibs. Returns false when the update file no longer exists.
     */
    private static boolean applyPendingUpdate(Context context, String pluginName, int curVersion, int updateVersion) {
        String currentFile;
        String pluginUpdatePath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);

        boolean result = false;
        if (new File(pluginUpdatePath).exists()) {
            try {
                currentFile = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                boolean notNewer = isNotNewerApk(context, currentFile, pluginUpdatePath);
                // A not-newer update reports success without touching stored versions, so the
                // caller then deletes nothing.
                if (notNewer) {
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

    /**
     * Same contract as commitPluginFile: make room at destFile, move or copy the source there,
     * record the version cache, MD5, installed version and update version, and optionally unzip
     * libraries, whose result becomes the return value.
     */
    private synchronized static boolean replacePluginFile(Context context, String destFile, String sourceFile,
                                                          String pluginName, int newVersion, boolean needExtractLib) {
        boolean result = false;
        try {
            File dest = new File(destFile);
            FileUtil.safelyDeleteFile(dest);

            File sourceF = new File(sourceFile);
            if (sourceF.exists()) {
                // Rename first, with a copy as fallback; the source is deleted only after a
                // successful copy.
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
                // The MD5 is taken from destFile after the move, so it describes the bytes
                // actually installed.
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersionMd5(pluginName, MD5Util.generateMD5(destFile));
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginName, newVersion);
                PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginName, newVersion);

                try {
                    if (needExtractLib) {
                        String path = PathUtils.getLibPath(context);
                        // Versions are already saved at this point, so a false result from
                        // extraction does not roll them back.
                        result = extractPreferredLibs(destFile, path);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any exception here, including from the MD5 or the preference writes, reports false.
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true only when both versionCodes parse (not -1) and the new file's is less than or
     * equal to the current one's, so an unreadable file never blocks a commit.
     */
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

    /**
     * Uses the same two-pass extraction as extractLibs: first choose an ABI directory name, then
     * copy every entry under it into dirPath with bare file names. Returns true with nothing
     * written when no ABI matches.
     */
    private static boolean extractPreferredLibs(String apkFile, String dirPath) {
        long startTime = System.currentTimeMillis();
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
                    // CPU_ABI ends the walk and always wins. After CPU_ABI2 or an ARM fallback is
                    // set, continue re-checks the same component, and because prefer is no longer
                    // null, the walk then moves to the parent.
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

        // Extraction is skipped when the scan threw or no ABI matched, and the method then still
        // returns true.
        if (result && null != prefer) {
            ZipFile libZipFile = null;
            String name;
            byte[] buffer = new byte[4096];
            try {
                libZipFile = new ZipFile(apkFile);
                Enumeration<?> entries = libZipFile.entries();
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

                        // Only the last name component is kept, so every matched library lands
                        // directly in dirPath.
                        File targetFile = new File(dirPath + name);

                        // Any ancestor directory named exactly prefer qualifies the entry,
                        // including entries nested deeper inside that folder.
                        while (null != filePath) {
                            if (filePath.getName().equals(prefer)) {
                                isPrefered = true;
                                break;
                            }
                            filePath = filePath.getParentFile();
                        }
                        if (isPrefered) {
                            File parentPath = targetFile.getParentFile();
                            // The target directory is created only when missing, before the first
                            // file is written into it.
                            if (!parentPath.exists()) {
                                parentPath.mkdirs();
                            }

                            InputStream in = null;
                            FileOutputStream out = null;
                            try {
                                in = libZipFile.getInputStream(entry);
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
                            // The first failed copy stops the loop; libraries already written stay
                            // in place.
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
                    if (null != libZipFile)
                        libZipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long endTime = System.currentTimeMillis();
        // The elapsed time is logged on both success and failure.
        LogUtils.log("PluginLoader", "PluginLoader extractLibs time cost is : " + (endTime - startTime));
        return result;
    }
}
