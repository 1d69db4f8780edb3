/*
 * Installs a versioned plugin APK into app-private storage, picking between a copy bundled in the
 * app's assets and a previously downloaded update file, and records the outcome in
 * PluginFrameworkVersionSpUtils. Each public entry point compares three versions: the recorded
 * installed one, the one parsed from the asset file name, and the recorded update one. It takes
 * the newest source, checks the APK's own version code against the installed file, and commits by
 * rename or copy. It then saves the file's MD5 and version, extracts native libraries for the
 * device ABI and empties the optimized-dex folder. Integer.MIN_VALUE stands for "no version"
 * throughout. Two parallel chains do the same work: one takes a flag for library extraction and
 * checks that zip entries resolve inside the library folder, the other always extracts.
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
 * The entry points are static synchronized, so installs through them are serialized on the class
 * lock; all persistent state lives in PluginFrameworkVersionSpUtils, PathUtils and the file
 * system.
 */
@SuppressLint("NewApi")
public class PluginLoader {

	private static final String TAG = "PluginLoader";

	/**
	 * Asset subfolder that holds bundled plugin files; the three-argument path writes the same
	 * folder name inline.
	 */
	private static final String PLUGIN_FOLDER = "nearme";

	/**
	 * Returned when the chosen source could not be staged, committed or have its libraries
	 * extracted.
	 */
	public static int INSTALL_STATUS_FAILED = 0;

	/**
	 * Returned when nothing is newer than the installed version, or when the chosen file's APK
	 * version code is no higher than the installed file's.
	 */
	public static int INSTALL_STATUS_ALREADY_INSTALLED = 1;

	/**
	 * Returned after a newer version was committed; deletion of the previous version's file has
	 * been attempted by then.
	 */
	public static int INSTALL_STATUS_REINSTALL = 2;

	/**
	 *
	 * @param context
	 * @param pluginName
	 * @param assertPluginName
	 *            assets目录下面的对应插件文件名，如oppo_game_service_2370*.so
	 * @param needExtactSolib
	 *            是否需要提取libso库文件
	 * @return INSTALL_STATUS_FAILED--参数错误或者没有规定的plugin为"nearme"目录下安装插件失败<br>
	 *         INSTALL_STATUS_ALREADY
	 *         _INSTALLED--之前插件已经安装过了,可以忽略本次返回值<br>
	 *         INSTALL_STATUS_REINSTALL--首次安装成功 or 更新安装插件成功
	 */
	public synchronized static int installPlugin(Context context, String pluginName, String assertPluginName, boolean needExtactSolib) {
        long oldTime = System.currentTimeMillis();
		int status = INSTALL_STATUS_FAILED;

		// The matcher below takes group 0 as the whole asset file name and group 2 as its decimal
		// version.
		Pattern pattern = PathUtils.createPluginPattern(pluginName);
		String fileArray[] = null;
		if (!TextUtils.isEmpty(assertPluginName)) {
			try {
				// Opening and closing the stream only probes that the named asset exists; on
				// failure fileArray stays null and the whole folder listing is searched instead.
				context.getAssets().open(getAbsoluteName(assertPluginName)).close();
				fileArray = new String[1];
				fileArray[0] = assertPluginName;
			} catch (IOException e) {
                LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			}
		}
		if (null == fileArray) {
			try {
				fileArray = context.getAssets().list(PLUGIN_FOLDER);
			} catch (IOException e) {
                LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			}
		}

		String pluginAssertRealName = null;
		String assertVersionStr = null;
		if (null != fileArray) {
			// The first name that fully matches wins; later matches are ignored.
			for (String fileName : fileArray) {
				Matcher matcher = pattern.matcher(fileName);
				if (!matcher.matches()) {
					continue;
				}
				pluginAssertRealName = matcher.group(0);
				assertVersionStr = matcher.group(2); // 第二组为版本号
				break;
			}
		}

		int assertVersion;
		// Integer.MIN_VALUE here means no installed version has been recorded, as the checks below
		// treat it.
		int curVersion = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);

		if (null != assertVersionStr) { //如果assets下面有插件文件,解析出版本号
			// parseInt throws NumberFormatException if group 2 is not a decimal int.
			assertVersion = Integer.parseInt(assertVersionStr);
		} else {
			// With no bundled plugin and nothing installed there is no source at all, so the call
			// throws instead of returning a status.
			if (Integer.MIN_VALUE == curVersion) { //之前没有安装成功过,抛出异常
				throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
			}
			// MIN_VALUE makes the asset lose every comparison below, so only an update can be
			// chosen.
			assertVersion = Integer.MIN_VALUE; //如果assets下没有插件文件,赋一个较小值
		}

		int updateVersion = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(pluginName);

		// An update whose file is gone is reset to MIN_VALUE so it cannot win; an empty path
		// leaves the recorded value as it is.
		String uPath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
		if (!TextUtils.isEmpty(uPath)) {
			File uFile = new File(uPath);
			if (!uFile.exists()) {
				updateVersion = Integer.MIN_VALUE;
			}
		}

		// Example: installed 5, asset 7, update 6 takes the asset because 7 is not below 6;
		// installed 5, asset 7, update 9 takes the update. When asset and update are equal, the
		// asset is used.
		if (updateVersion > curVersion || assertVersion > curVersion) { // 1、如果update版本大于当前已插件版本;2、或者assets下的版本大于当前插件版本
			/** 实现规则
			 *  a.按照版本线性升级规则实现，版本变大才升级
			 *  b.有update采用update,无update采用assets下的
			 *  */
			boolean result = false;
			if (assertVersion < updateVersion) { //升级
				LogUtils.log(TAG, "installPlugin from update curVersion = " + curVersion + " updateVersion = " + updateVersion);
				result = updatePlugin(context, pluginName, curVersion, updateVersion, true);
			} else { //安装
                LogUtils.log(TAG, "installPlugin from assert curVersion = " + curVersion + " assertVersion = " + assertVersion);
				if (TextUtils.isEmpty(pluginAssertRealName)) {
					throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
				}
				result = installPlugin(context, pluginAssertRealName, pluginName, curVersion, assertVersion, needExtactSolib);
			}

			// 新包的apk版本不比已安装的新时不会提交，已安装的插件仍在使用，不能删除
			if (result && curVersion == PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName)) {
				result = false;
				status = INSTALL_STATUS_ALREADY_INSTALLED;
			}
			if (result) { //升级安装成功
				status = INSTALL_STATUS_REINSTALL;
				// No previous file exists when nothing was installed before. getPluginInstallPath
				// can throw IOException, which is why the delete is wrapped.
				if (Integer.MIN_VALUE != curVersion) {
					try { //删除老版本
						new File(PathUtils.getPluginInstallPath(context, pluginName, curVersion)).delete();
					} catch (IOException e) {
                        LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
					}
				}
			}
		} else { //已经安装了
            LogUtils.log(TAG, "installPlugin already installed curVersion = " + curVersion);
			status = INSTALL_STATUS_ALREADY_INSTALLED;
		}
            long timeCost = System.currentTimeMillis() - oldTime;
            LogUtils.log(TAG, "installPlugin status = " + status +" time cost is = " + timeCost);
		return status;
	}

	/**
	 * Stages the bundled asset as a temp file for assertVersion, then commits it only when nothing
	 * is installed or verifyPlugin does not find it no newer. When verification says skip, the
	 * copy's true is returned without committing, and the caller spots this because the recorded
	 * installed version has not moved.
	 */
	private synchronized static boolean installPlugin(Context context, String pluginAssertRealName, String pluginPackageName,
			int curVersion, int assertVersion, boolean needExtactSolib) {
		boolean result = false;
		InputStream is = null;
		try {
			is = context.getAssets().open(getAbsoluteName(pluginAssertRealName));
			String pluginTempPath = PathUtils.getPluginTempPath(context, pluginPackageName, assertVersion);
			// Removes any temp file left by an earlier attempt for the same version before
			// copying.
			FileUtil.safelyDeleteFile(pluginTempPath);
			result = FileUtil.copyFile(is, pluginTempPath);
			if (result) { // 拷贝到临时文件成功后再安装
				String curVersionPath = PathUtils
						.getPluginInstallPath(context, pluginPackageName, curVersion);
				// The MIN_VALUE test comes first, so for a first install the installed path is
				// never parsed.
				if (Integer.MIN_VALUE == curVersion || !verifyPlugin(context, curVersionPath, pluginTempPath)) {
					String installPath = PathUtils.getPluginInstallPath(context, pluginPackageName, assertVersion);
					result = realInstall(context, installPath, pluginTempPath, pluginPackageName, assertVersion, needExtactSolib);
				}
			}
		} catch (IOException e) {
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			result = false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
                    LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
				}
			}
		}
		return result;
	}

	/**
	 * Commits the downloaded update file at updateVersion unless verifyPlugin finds it no newer
	 * than the installed file, in which case it reports true without committing. A missing update
	 * file or an IOException from path lookup gives false. The update file is itself the source,
	 * so a successful rename moves it out of the update location.
	 */
	private static boolean updatePlugin(Context context, String pluginPackageName, int curVersion, int updateVersion,
			boolean needExtactSolib) {
		boolean result = false;
		String updatePath = PathUtils.getPluginUpdatePath(context, pluginPackageName, updateVersion);
		File updateFile = new File(updatePath);
		if (updateFile.exists()) {
			try {
				String curVersionPath = PathUtils.getPluginInstallPath(context, pluginPackageName, curVersion);
				if (verifyPlugin(context, curVersionPath, updatePath)) {
					return true;
				} else {
					String installPath = PathUtils.getPluginInstallPath(context, pluginPackageName, updateVersion);
					result = realInstall(context, installPath, updatePath, pluginPackageName, updateVersion, needExtactSolib);
				}
			} catch (IOException e) {
                LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			}
			return result;
		}
		return false;
	}

	/**
	 * Moves a staged file into its install path and records it. Rename is tried first; if it
	 * fails, for example across file systems, the bytes are copied and the source is deleted only
	 * after a successful copy.
	 */
	private synchronized static boolean realInstall(Context context, String installPath, String tempPath, String pluginPackageName,
										int version, boolean needExtractSolib){
		boolean result = false;
		try{
			File installFile = new File(installPath);
			// The old file at the target path is removed first so the target ends up holding only
			// the new contents.
			FileUtil.safelyDeleteFile(installFile);
			File tempFile = new File(tempPath);
			if(tempFile.exists()){
				result = tempFile.renameTo(installFile);
				if(!result){
					result = FileUtil.copyFile(tempPath, installPath);
					if(result){
						tempFile.delete();
					}
				}
			}

			if(result){
				// Records are written only after the file is in place. The MD5 saved here is what
				// PluginStatic compares before building a class loader. Saving the update version
				// equal to the installed one keeps the same update from winning again on the next
				// call.
				PathUtils.updateVersionCache(pluginPackageName, version);
				PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersionMd5(pluginPackageName, MD5Util.generateMD5(installPath));
				PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginPackageName, version);
				PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginPackageName, version);
				try {
					// The extraction result becomes the return value, while the version records
					// above stay saved either way.
					if(needExtractSolib){
						String libPath = PathUtils.getLibPath(context);
						result = extractLibs(installPath, libPath);
					}
					String dexfilePath = PathUtils
							.getOptimizedDexPath(context);
					File dexfile = new File(dexfilePath);
					// Removes optimized output produced from earlier APKs. listFiles can return
					// null; the resulting NullPointerException is caught and logged without
					// changing result.
					if (dexfile.exists()) {
						File[] files = dexfile.listFiles();
						for (File f : files) {
							FileUtil.safelyDeleteFile(f);
						}
					} 
				} catch (NullPointerException e) {
                    LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
				} catch (Exception e) {
                    LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
				}
			}
		}catch (Exception e){
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			result = false;
		}
		return result;
	}

	/**
	 * Returns true, meaning skip the commit, only when both version codes were read (not -1) and
	 * the new one is not higher. Example: installed 5 and new 5 give true; installed 5 and new 6
	 * give false; an unreadable installed file gives false, so the new file is committed.
	 */
	private static boolean verifyPlugin(Context context, String curVersionPath, String newVersionPath){
		boolean result = false;
		int curVersion = ApkFileParser.getVersionCode(context, curVersionPath);
		int newVersion = ApkFileParser.getVersionCode(context, newVersionPath);
		if(-1 != curVersion && -1 != newVersion && newVersion <= curVersion)
			result = true;
		return result;
	}

	/**
	 * Copies native libraries for one ABI from the plugin APK, read as a zip, into libPath with
	 * their folders flattened away. A first pass over all entries chooses the ABI directory name;
	 * a second pass writes each file that sits under a directory of that name. If no entry lies
	 * under a usable ABI name, nothing is written and true is returned.
	 */
	private static boolean extractLibs(String zipPath, String libPath) {
        long oldTime = System.currentTimeMillis();
		/**
		 * 为解决安装包内so库和系统库不匹配问题， 使用压缩文件中的lib目录下的abi子目录的so库。
		 * */
		boolean result = true;
		// The trailing separator is dropped so the prefix test against canonical paths lines up,
		// e.g. "/data/lib/" becomes "/data/lib".
		if (libPath.endsWith(File.separator)) {
			int n = libPath.lastIndexOf(File.separator);
			libPath = libPath.substring(0, n);
		}

		ZipFile zipfile = null;
		String cpuArchitecture = null;
		try {
			zipfile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> all = zipfile.entries();
			ZipEntry entry = null;
			while (all.hasMoreElements()) {
				entry = all.nextElement();
				String fn = entry.getName();
				// Directory entries are skipped; only files decide the ABI.
				if (fn.endsWith(File.separator)) {
					continue;
				}
				File file = new File(libPath, fn);
				String canonical = file.getCanonicalPath();
				// An entry such as ../x resolves outside libPath; the RuntimeException thrown then
				// propagates to the caller, since only IOException is caught here.
				if (!canonical.startsWith(libPath)) {
					//zip file attack detected
					throw new RuntimeException("不允许非法文件写入");
				}
				File check = new File(libPath, fn);
				// Walks from the entry file up through its parents. An exact Build.CPU_ABI name
				// wins and stops the walk. Build.CPU_ABI2 (read only above SDK 7), and on an x86
				// device an armeabi or armeabi-v7a folder, are taken only while nothing is chosen
				// yet. The exact match therefore overrides a fallback from an earlier entry: with
				// CPU_ABI armeabi-v7a and CPU_ABI2 armeabi, lib/armeabi/a.so picks armeabi, then
				// lib/armeabi-v7a/a.so switches it.
				while (check != null) {
					if (check.getName().equals(Build.CPU_ABI)) {
						cpuArchitecture = Build.CPU_ABI;
						break ;
					}else if(Build.VERSION.SDK_INT > 7 && check.getName().equals(Build.CPU_ABI2) && cpuArchitecture == null){
						cpuArchitecture = Build.CPU_ABI2;
					}else if(Build.CPU_ABI.equals("x86") && cpuArchitecture == null && (
							check.getName().equals("armeabi") || check.getName().equals("armeabi-v7a"))) { // 模拟器
						cpuArchitecture = check.getName();
					}
					check = check.getParentFile();
				}
			}
		} catch (IOException e) {
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			result = false;
		}finally{
			try {
				if(zipfile != null)
					zipfile.close();
			} catch (IOException e) {
                LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			}
		}
		zipfile = null;
		extractfiles:
		try {
			// The write pass runs only if the scan finished without IOException and chose an ABI;
			// otherwise result keeps its scan value.
			if(result && cpuArchitecture != null){
				zipfile = new ZipFile(zipPath);
				final int BUFFER = 4096;
				byte[] buf = new byte[BUFFER];
				Enumeration<? extends ZipEntry> all = zipfile.entries();
				ZipEntry entry = null;
				while (all.hasMoreElements()) {
					entry = all.nextElement();
					String fn = entry.getName();
					if (fn.endsWith(File.separator)) {
						continue;
					}
					File tfile = new File(libPath, fn);
					String canonical = tfile.getCanonicalPath();
					// The containment check is repeated because this pass derives its own target
					// from each entry name.
					if (!canonical.startsWith(libPath)) {
						//zip file attack detected
						throw new RuntimeException("不允许非法文件写入");
					}

					// Only the last path component is kept, so lib/armeabi/libfoo.so is written as
					// libPath/libfoo.so; same-named files under the chosen ABI overwrite each
					// other in entry order.
					int n = fn.lastIndexOf(File.separator);
					if (n != -1) {
						fn = fn.substring(n + 1);
					}
					File file = new File(libPath, fn);
					boolean is_need_so = false;
					File check = tfile;
					// Membership is decided on the unflattened path tfile, testing every ancestor
					// name against the chosen ABI.
					while (check != null) {
						if (check.getName().equals(cpuArchitecture)) {
							is_need_so = true;
							break;
						}
						check = check.getParentFile();
					}
					if (is_need_so) {
						// The flattened file sits directly in libPath, so this creates libPath
						// itself if it is absent.
						file.getParentFile().mkdirs();
						InputStream is = null;
						FileOutputStream fo = null;
						try {
							is = zipfile.getInputStream(entry);
							fo = new FileOutputStream(file);
							// n is reused as the byte count; a read returning 0 or -1 ends the
							// copy.
							while ((n = is.read(buf, 0, BUFFER)) > 0) {
								fo.write(buf, 0, n);
							}
						} catch (IOException e) {
                            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
							result = false;
						} finally {
							if (fo != null) {
								try {
									fo.close();
								} catch (IOException e) {
                                    LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
								}
							}
							if (null != is) {
								try {
									is.close();
								} catch (IOException e) {
                                    LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
								}
							}
						}
						// The first failed write ends extraction by leaving the labelled block;
						// libraries already written stay on disk.
						if(!result){
							break extractfiles;
						}
					}
				}
			}
		} catch (IOException e) {
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			result = false;
		}finally{
			try {
				if(zipfile != null)
					zipfile.close();
			} catch (IOException e) {
                LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			}
		}
        long costtime = System.currentTimeMillis() -oldTime;
        LogUtils.log(TAG, "PluginLoader extractLibs time cost is : " + costtime);
		return result;
	}

	/**
	 * Builds an AssetManager path, e.g. x.so becomes PLUGIN_FOLDER + separator + x.so.
	 */
	private static String getAbsoluteName(final String fileName) {
		return PLUGIN_FOLDER + File.separator + fileName;
	}

    /**
     * Status codes of the three-argument installPlugin; they carry the same numbers as the
     * INSTALL_STATUS_ codes.
     */
    public static int STATUS_ALREADY_INSTALLED = 1;
    public static int STATUS_INSTALLED = 2;
    public static int STATUS_NOT_INSTALLED = 0;

    /**
     * Same version selection as the four-argument installPlugin, but libraries are always
     * extracted, an unopenable named asset silently falls back to the folder listing, and errors
     * go to printStackTrace instead of LogUtils.
     */
    public static synchronized int installPlugin(Context context, String pluginName, String assetPluginName) {
        Matcher pluginMatcher;
        int status = STATUS_NOT_INSTALLED;
        long startTime = System.currentTimeMillis();
        Pattern pluginPattern = PathUtils.createPluginPattern(pluginName);
        String[] pluginList = null;
        if (!TextUtils.isEmpty(assetPluginName)) {
            try {
                context.getAssets().open(getAssetPath(assetPluginName)).close();
                pluginList = new String[1];
                pluginList[0] = assetPluginName;
            } catch (IOException e) {
                pluginList = null;
            }
        }
        if (pluginList == null) {
            try {
                pluginList = context.getAssets().list("nearme");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String matchedAssetName = null;
        String pluginVersionCodeString = null;
        if (pluginList != null) {
            for (String fileName : pluginList) {
                pluginMatcher = pluginPattern.matcher(fileName);
                if (pluginMatcher.matches()) {
                    matchedAssetName = pluginMatcher.group(0);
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
            if (Integer.MIN_VALUE == pluginVersionFromSP) {
                throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
            }
            pluginVersionFromApkName = Integer.MIN_VALUE;
        }
        int pluginVersionFromUpdate = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(pluginName);
        String updatePluginPath = PathUtils.getPluginUpdatePath(context, pluginName, pluginVersionFromUpdate);
        // Read as: path non-empty and file missing, in which case the update version is reset to
        // MIN_VALUE so it cannot win.
        if (!(TextUtils.isEmpty(updatePluginPath) || new File(updatePluginPath).exists())) {
            pluginVersionFromUpdate = Integer.MIN_VALUE;
        }
        // Neither source beats the installed version, so no file or record is touched.
        if (pluginVersionFromUpdate <= pluginVersionFromSP && pluginVersionFromApkName <= pluginVersionFromSP) {
            LogUtils.log("PluginLoader", "installPlugin already installed curVersion = " + pluginVersionFromSP);
            status = STATUS_ALREADY_INSTALLED;
        } else {
            boolean ret;
            // Ties between asset and update go to the asset.
            if (pluginVersionFromApkName < pluginVersionFromUpdate) {
                LogUtils.log("PluginLoader", "installPlugin from update curVersion = " + pluginVersionFromSP + " updateVersion = " + pluginVersionFromUpdate);
                ret = installFromUpdate(context, pluginName, pluginVersionFromSP, pluginVersionFromUpdate);
            } else {
                LogUtils.log("PluginLoader", "installPlugin from assert curVersion = " + pluginVersionFromSP + " assertVersion = " + pluginVersionFromApkName);
                if (TextUtils.isEmpty(matchedAssetName)) {
                    throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
                }
                ret = installFromAssets(context, matchedAssetName, pluginName, pluginVersionFromSP, pluginVersionFromApkName);
            }
            // An asset or update whose APK is no newer than the installed one is not committed:
            // the installed plugin stays in use and its file is kept.
            if (ret && pluginVersionFromSP == PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName)) {
                ret = false;
                status = STATUS_ALREADY_INSTALLED;
            }
            if (ret) {
                status = STATUS_INSTALLED;
                // Skipped on a first install, where no earlier file exists; IOException can only
                // come from the path lookup.
                if (Integer.MIN_VALUE != pluginVersionFromSP) {
                    try {
                        new File(PathUtils.getPluginInstallPath(context, pluginName, pluginVersionFromSP)).delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtils.log("PluginLoader", "installPlugin status = " + status + " time cost is = " + (endTime - startTime));
        return status;
    }

    /**
     * Stages the asset at the temp path and commits it unless a version is installed and
     * isPluginUpToDate finds the staged APK no newer; in that skip case the copy's true is
     * returned and the records stay unchanged.
     */
    private static synchronized boolean installFromAssets(Context context, String fileName, String pluginName, int curVersion, int assertVersion) {
        InputStream inputStream = null;
        boolean ret = false;
        try {
            inputStream = context.getAssets().open(getAssetPath(fileName));
            String assertPluginTempPath = PathUtils.getPluginTempPath(context, pluginName, assertVersion);
            FileUtil.safelyDeleteFile(assertPluginTempPath);
            ret = FileUtil.copyFile(inputStream, assertPluginTempPath);
            if (ret) {
                String pluginPath = PathUtils.getPluginInstallPath(context, pluginName, curVersion);
                // Read as: commit when nothing is installed, or when the staged APK is newer, or
                // when either version code is unreadable.
                if (!(Integer.MIN_VALUE != curVersion && isPluginUpToDate(context, pluginPath, assertPluginTempPath))) {
                    ret = commitPlugin(context, PathUtils.getPluginInstallPath(context, pluginName, assertVersion), assertPluginTempPath, pluginName, assertVersion);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * Returns true without committing when the update file's APK is no newer than the installed
     * file, otherwise the commit result; a missing file or an IOException from path lookup gives
     * false.
     */
    private static boolean installFromUpdate(Context context, String pluginName, int curVersion, int updateVersion) {
        String updatePluginPath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
        if (new File(updatePluginPath).exists()) {
            try {
                return isPluginUpToDate(context, PathUtils.getPluginInstallPath(context, pluginName, curVersion), updatePluginPath) ? true : commitPlugin(context, PathUtils.getPluginInstallPath(context, pluginName, updateVersion), updatePluginPath, pluginName, updateVersion);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same sequence as realInstall: clear the target, rename or copy-then-delete the source, save
     * MD5, installed version and update version. It then always extracts libraries, whose result
     * becomes the return value, and empties the optimized-dex folder.
     */
    private static synchronized boolean commitPlugin(Context context, String installDstPath, String srcPath, String pluginName, int version) {
        boolean ret = false;
        try {
            FileUtil.safelyDeleteFile(new File(installDstPath));
            File src = new File(srcPath);
            if (src.exists()) {
                ret = src.renameTo(new File(installDstPath));
                if (!ret) {
                    ret = FileUtil.copyFile(srcPath, installDstPath);
                    if (ret) {
                        src.delete();
                    }
                }
            }
            if (ret) {
                PathUtils.updateVersionCache(pluginName, version);
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersionMd5(pluginName, MD5Util.generateMD5(installDstPath));
                PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginName, version);
                PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginName, version);
                try {
                    ret = extractPluginLibs(installDstPath, PathUtils.getLibPath(context));
                    File optimizedDexDir = new File(PathUtils.getOptimizedDexPath(context));
                    if (optimizedDexDir.exists()) {
                        for (File f : optimizedDexDir.listFiles()) {
                            FileUtil.safelyDeleteFile(f);
                        }
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * True only when both version codes are readable and B is not higher than A: A 5 with B 5
     * gives true, A 5 with B 6 gives false, and any -1 gives false so the install goes ahead.
     */
    private static boolean isPluginUpToDate(Context context, String apkFileA, String apkFileB) {
        int versionA = ApkFileParser.getVersionCode(context, apkFileA);
        int versionB = ApkFileParser.getVersionCode(context, apkFileB);
        return (-1 == versionA || -1 == versionB || versionB > versionA) ? false : true;
    }

    /**
     * Two-pass ABI library extraction like extractLibs, except that destination paths are formed
     * by concatenating strings onto abiDestDirPath.
     */
    private static boolean extractPluginLibs(String pluginPath, String abiDestDirPath) {
        long startTime = System.currentTimeMillis();
        boolean isSucc = true;
        // A trailing separator is added because paths below are joined by plain concatenation;
        // without it /lib and a.so would give /liba.so.
        if (!abiDestDirPath.endsWith(File.separator)) {
            abiDestDirPath = abiDestDirPath + File.separator;
        }
        String abiName = null;
        ZipFile apkZipFile = null;
        try {
            apkZipFile = new ZipFile(pluginPath);
            Enumeration<? extends ZipEntry> entries = apkZipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                if (!entryName.endsWith(File.separator)) {
                    File dir = new File(abiDestDirPath + entryName);
                    // When a fallback branch sets abiName, dir is not advanced. On the next
                    // iteration both fallback tests fail now that abiName is set, the else branch
                    // runs, and the walk still moves upward; an exact CPU_ABI match ends the walk
                    // at once.
                    while (dir != null) {
                        if (dir.getName().equals(Build.CPU_ABI)) {
                            abiName = Build.CPU_ABI;
                            break;
                        } else if (Build.VERSION.SDK_INT > 7 && dir.getName().equals(Build.CPU_ABI2) && abiName == null) {
                            abiName = Build.CPU_ABI2;
                        } else if (Build.CPU_ABI.equals("x86") && abiName == null && (dir.getName().equals("armeabi") || dir.getName().equals("armeabi-v7a"))) {
                            abiName = dir.getName();
                        } else {
                            dir = dir.getParentFile();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            isSucc = false;
        } finally {
            try {
                if (apkZipFile != null) {
                    apkZipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The write pass needs a successful scan and a chosen ABI; a successful scan with no ABI
        // returns true with nothing written.
        if (isSucc && abiName != null) {
            apkZipFile = null;
            try {
                apkZipFile = new ZipFile(pluginPath);
                byte[] buffer = new byte[4096];
                Enumeration<? extends ZipEntry> entries = apkZipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    if (!entryName.endsWith(File.separator)) {
                        boolean matched = false;
                        // dir is built from the full entry name before entryName is shortened, so
                        // the ABI test sees the original folders.
                        File dir = new File(abiDestDirPath + entryName);
                        // libraries are written flat into the destination directory
                        int lastPathSeparatorIndex = entryName.lastIndexOf(File.separator);
                        if (lastPathSeparatorIndex != -1) {
                            entryName = entryName.substring(lastPathSeparatorIndex + 1);
                        }
                        scanLibNameLoop:
                        while (dir != null) {
                            if (!dir.getName().equals(abiName)) {
                                dir = dir.getParentFile();
                            } else {
                                matched = true;
                                break scanLibNameLoop;
                            }
                        }
                        if (matched) {
                            File destFile = new File(abiDestDirPath + entryName);
                            destFile.getParentFile().mkdirs();
                            InputStream input = null;
                            FileOutputStream output = null;
                            try {
                                input = apkZipFile.getInputStream(entry);
                                output = new FileOutputStream(destFile);
                                while (true) {
                                    int count = input.read(buffer);
                                    // A count of 0 or -1 ends the copy for this entry.
                                    if (count <= 0) {
                                        break;
                                    }
                                    output.write(buffer, 0, count);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                isSucc = false;
                            } finally {
                                if (output != null) {
                                    try {
                                        output.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The first write failure stops scanning further entries; libraries
                            // already written stay.
                            if (!isSucc) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                isSucc = false;
            } finally {
                try {
                    if (apkZipFile != null) {
                        apkZipFile.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtils.log("PluginLoader", "PluginLoader extractLibs time cost is : " + (endTime - startTime));
        return isSucc;
    }

    /**
     * Same asset path as getAbsoluteName, with the folder name written inline.
     */
    private static String getAssetPath(String name) {
        return "nearme" + File.separator + name;
    }
}
