/*
 * Builds file paths for installed plugin APKs inside the app-private "plugins" directory and keeps
 * both versions and paths in static maps. A lookup by name alone finds the version in memory
 * first, then in PluginFrameworkVersionSpUtils, then by scanning the directory for a file named
 * like name_version.apk. It then builds the path from the name and that version. The temp and
 * update paths are the install path with a suffix.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils {
	
	private static final String TAG = "PathUtils";

	private static Map<String, Integer> cacheForVersion = new HashMap<String, Integer>();
	private static Map<String, String> cacheForPluginPath = new HashMap<String, String>();
	
	public static String gamePluginName = "";

	/**
	 * Replaces the stored version, so later lookups by name alone use it without reading
	 * preferences or scanning the directory.
	 */
	public static void updateVersionCache(String pluginName, int version) {
		cacheForVersion.put(pluginName, version);
	}

	public static String getPluginInstallPath(Context context, String pluginName)
			throws IOException {
		gamePluginName = pluginName;
		Integer versionInteger = cacheForVersion.get(pluginName);
		if (null == versionInteger) {
			int version = PluginFrameworkVersionSpUtils.getInstance(context).getCurInstalledVersion(pluginName);
			// Integer.MIN_VALUE is the preferences default for a missing key and means no version
			// was recorded. The scan then takes the first matching APK in list order.
			if (Integer.MIN_VALUE == version) {
				Pattern pattern = createPluginPattern(pluginName);
				File pluginInstalllDir = getPluginInstallDir(context);
				String[] pluginFileNames = pluginInstalllDir.list();
				String vStr = null;
				if (null != pluginFileNames) {
					for (String pluginFileName : pluginFileNames) {
						// Only installed apks count, not a leftover "_temp" or "_update" file.
						if (!pluginFileName.endsWith(".apk")) {
							continue;
						}
						Matcher match = pattern.matcher(pluginFileName);
						if (match.matches()) {
							vStr = match.group(2);
							break;
						}
					}
				}
				if (!TextUtils.isEmpty(vStr)) {
					// For "game.apk" and a file "game_12.apk", group 2 is "12" and the version
					// becomes 12.
					version = Integer.parseInt(vStr);
				} else {
					throw new IOException("未找到已安装的插件apk");
				}
			}
			cacheForVersion.put(pluginName, version);
		}
		return getPluginInstallPath(context, pluginName,
				cacheForVersion.get(pluginName));
	}

	public static String getPluginInstallPath(Context context,
			String pluginName, int version) throws IOException {
		// The key is the name with the version appended, e.g. "game.apk" and 3 give "game.apk3",
		// and the file name built is "game_3.apk".
		String path = cacheForPluginPath.get(pluginName + version);
		if (TextUtils.isEmpty(path)) {
			String fixedPluginName = getNameExcludExtension(pluginName) + "_" + version + ".apk" ;
			File pluginInstallFile = new File(getPluginInstallDir(context),
					fixedPluginName);
			path = pluginInstallFile.getCanonicalPath();
			cacheForPluginPath.put(pluginName + version, path);
		}
		return path;
	}

	public static String getPluginTempPath(Context context, String pluginName,
			int version) {
		String targetPath = null;
		try {
			// The suffix goes after the full name, e.g. ".../game_3.apk_temp". On IOException the
			// error is logged and null is returned.
			targetPath = PathUtils.getPluginInstallPath(context, pluginName,
					version) + "_temp";
		} catch (IOException e) {
			LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
		}

		return targetPath;
	}

	public static String getPluginUpdatePath(Context context,
			String pluginName, int version) {
		String targetPath = null;
		try {
			targetPath = PathUtils.getPluginInstallPath(context, pluginName,
					version) + "_update";
		} catch (IOException e) {
			LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
		}

		return targetPath;
	}

	private static File getPluginInstallDir(Context context) {
		return context.getDir("plugins", Context.MODE_PRIVATE);
	}

	public static String getLibPath(Context context) throws IOException {
		return context.getDir("lib", Context.MODE_PRIVATE).getCanonicalPath();
	}

	public static String getOptimizedDexPath(Context context) throws IOException {
		return context.getDir("odex", Context.MODE_PRIVATE).getCanonicalPath();
	}

	/**
	 * Cuts at the last dot, so "a.b.apk" gives "a.b". A name without a dot, an empty string or
	 * null is returned unchanged.
	 */
	public static String getNameExcludExtension(String pluginName) {
		String fixedPluginName = pluginName;
		if (!TextUtils.isEmpty(pluginName)) {
			int pos = pluginName.lastIndexOf('.');
			if (pos != -1)
				fixedPluginName = pluginName.substring(0, pos);
		}
		return fixedPluginName;
	}
	
	public static Pattern createPluginPattern(String pluginName) {
		// (pluginNameWithoutExtension)_(\\w+)(\\.\\w+)?
		Pattern pattern = Pattern.compile("("
				+ getNameExcludExtension(pluginName) + ")_" + "(\\w+)"
				+ "(\\.\\w+)?");
		return pattern;
	}
}
