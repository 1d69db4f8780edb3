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
public class PluginLoader {

	private static final String TAG = "PluginLoader";

	private static final String PLUGIN_FOLDER = "nearme";

	public static int INSTALL_STATUS_FAILED = 0;

	public static int INSTALL_STATUS_ALREADY_INSTALLED = 1;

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

		Pattern pattern = PathUtils.createPluginPattern(pluginName);
		String fileArray[] = null;
		if (!TextUtils.isEmpty(assertPluginName)) {
			try {
				context.getAssets().open(getAbsoluteName(assertPluginName));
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
		int curVersion = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);

		if (null != assertVersionStr) { //如果assets下面有插件文件,解析出版本号
			assertVersion = Integer.parseInt(assertVersionStr);
		} else {
			if (Integer.MIN_VALUE == curVersion) { //之前没有安装成功过,抛出异常
				throw new RuntimeException("请检查 apk assets/nearme目录下是否正确放置了oppo_game_service_xxx.so包。");
			}
			assertVersion = Integer.MIN_VALUE; //如果assets下没有插件文件,赋一个较小值
		}

		int updateVersion = PluginFrameworkVersionSpUtils.getInstance(context).getUpdateVersion(pluginName);

		String uPath = PathUtils.getPluginUpdatePath(context, pluginName, updateVersion);
		if (!TextUtils.isEmpty(uPath)) {
			File uFile = new File(uPath);
			if (!uFile.exists()) {
				updateVersion = Integer.MIN_VALUE;
			}
		}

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

			if (result) { //升级安装成功
				status = INSTALL_STATUS_REINSTALL;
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

	private synchronized static boolean installPlugin(Context context, String pluginAssertRealName, String pluginPackageName,
			int curVersion, int assertVersion, boolean needExtactSolib) {
		boolean result = false;
		InputStream is = null;
		try {
			is = context.getAssets().open(getAbsoluteName(pluginAssertRealName));
			String pluginTempPath = PathUtils.getPluginTempPath(context, pluginPackageName, assertVersion);
			FileUtil.safelyDeleteFile(pluginTempPath);
			result = FileUtil.copyFile(is, pluginTempPath);
			if (result) { // 拷贝到临时文件成功后再安装
				String curVersionPath = PathUtils
						.getPluginInstallPath(context, pluginPackageName, curVersion);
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

	private synchronized static boolean realInstall(Context context, String installPath, String tempPath, String pluginPackageName,
										int version, boolean needExtractSolib){
		boolean result = false;
		try{
			File installFile = new File(installPath);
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
				PathUtils.updateVersionCache(pluginPackageName, version);
				PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginPackageName, version);
				PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginPackageName, version);
				try {
					if(needExtractSolib){
						String libPath = PathUtils.getLibPath(context);
						result = extractLibs(installPath, libPath);
					}
					String dexfilePath = PathUtils
							.getOptimizedDexPath(context);
					File dexfile = new File(dexfilePath);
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
		}catch (Exception ioException){
            LogUtils.error(TAG, LogUtils.getExceptionInfo(ioException));
			result = false;
		}
		return result;
	}

	private static boolean verifyPlugin(Context context, String curVersionPath, String newVersionPath){
		boolean result = false;
		int curVersion = ApkFileParser.getVersionCode(context, curVersionPath);
		int newVersion = ApkFileParser.getVersionCode(context, newVersionPath);
		if(-1 != curVersion && -1 != newVersion && newVersion <= curVersion)
			result = true;
		return result;
	}

	private static boolean extractLibs(String zipPath, String libPath) {
        long oldTime = System.currentTimeMillis();
		/**
		 * 为解决安装包内so库和系统库不匹配问题， 使用压缩文件中的lib目录下的abi子目录的so库。
		 * */
		boolean result = true;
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
				if (fn.endsWith(File.separator)) {
					continue;
				}
				File file = new File(libPath, fn);
				String canonical = file.getCanonicalPath();
				if (!canonical.startsWith(libPath)) {
					//zip file attack detected
					throw new RuntimeException("不允许非法文件写入");
				}
				File check = new File(libPath, fn);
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
					if (!canonical.startsWith(libPath)) {
						//zip file attack detected
						throw new RuntimeException("不允许非法文件写入");
					}

					int n = fn.lastIndexOf(File.separator);
					if (n != -1) {
						fn = fn.substring(n + 1);
					}
					File file = new File(libPath, fn);
					boolean is_need_so = false;
					File check = tfile;
					while (check != null) {
						if (check.getName().equals(cpuArchitecture)) {
							is_need_so = true;
							break;
						}
						check = check.getParentFile();
					}
					if (is_need_so) {
						file.getParentFile().mkdirs();
						InputStream i = null;
						FileOutputStream fo = null;
						try {
							i = zipfile.getInputStream(entry);
							fo = new FileOutputStream(file);
							while ((n = i.read(buf, 0, BUFFER)) > 0) {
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
							if (null != i) {
								try {
									i.close();
								} catch (IOException e) {
                                    LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
								}
							}
						}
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

	private static String getAbsoluteName(final String fileName) {
		return PLUGIN_FOLDER + File.separator + fileName;
	}
}
