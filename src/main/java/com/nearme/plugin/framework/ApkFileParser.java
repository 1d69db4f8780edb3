/*
 * Reads package metadata from APK archive files through PackageManager and keeps each result in a
 * static map keyed by path plus flags. Every signature, version and integrity helper goes through
 * getPackageInfo, so a lookup made with the same flags serves the others. isSignaturesSame
 * compares two signature arrays without touching any file.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ApkFileParser {

	public static final int VERION_INVALID = -1;

	/**
	 * The key is the path string with the flag value appended, e.g. "/x/a.apk" with flag 64 gives
	 * "/x/a.apk64". Only non-null results are stored, so a missing or unparsable file is parsed
	 * again on every call.
	 */
	private static Map<String, PackageInfo> cacheForPackgeInfo = new HashMap<String, PackageInfo>();

	private static final String TAG = "ApkFileParser";

	public static PackageInfo getPackageInfo(Context context, String apkPath,
			int flag) {

		PackageInfo packageInfo;
		packageInfo = cacheForPackgeInfo.get(apkPath + flag);
		if (null == packageInfo) {
			File file = new File(apkPath);
			if (file.exists()) {
				PackageManager manager = context.getPackageManager();
				packageInfo = manager.getPackageArchiveInfo(apkPath, flag);
				if (null != packageInfo)
					cacheForPackgeInfo.put(apkPath + flag, packageInfo);
			}
		}
		return packageInfo;
	}

	public static Signature[] getSignaure(Context context, String apkPath) {
		PackageInfo packageInfo = getPackageInfo(context, apkPath,
				PackageManager.GET_SIGNATURES);
		return (null != packageInfo) ? packageInfo.signatures : null;
	}

	/**
	 * Compares the arrays as sets, so order and duplicates are ignored: {A,B} and {B,A,A} match. A
	 * null or empty array on either side gives false.
	 */
	public static boolean isSignaturesSame(Signature[] s1, Signature[] s2) {
		if (s1 == null || s1.length == 0) {
			return false;
		}
		if (s2 == null || s2.length == 0) {
			return false;
		}
		HashSet<Signature> set1 = new HashSet<Signature>();
		for (Signature sig : s1) {
			set1.add(sig);
		}
		HashSet<Signature> set2 = new HashSet<Signature>();
		for (Signature sig : s2) {
			set2.add(sig);
		}
		return set1.equals(set2);
	}

	public static int getVersionCode(Context context, String apkPath) {
		int versionCode;
		// A missing or unparsable file yields null, and reading its field throws; the catch turns
		// that into VERION_INVALID.
		try {
			PackageInfo packageInfo = getPackageInfo(context, apkPath, 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			if (LogUtils.sDebug)
				LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			return VERION_INVALID;
		}
		return versionCode;
	}

	public static String getVersionName(Context context, String apkPath) {
		String versionName;
		try {
			PackageInfo packageInfo = getPackageInfo(context, apkPath, 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			if (LogUtils.sDebug)
				LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
			return "";
		}
		return versionName;
	}

	public static boolean isApkFileBroken(Context context, String apkPath) {
		// Uses GET_SIGNATURES, so it shares the cached entry that getSignaure fills.
		PackageInfo packageInfo = getPackageInfo(context, apkPath,
				PackageManager.GET_SIGNATURES);
		if (packageInfo == null ||
			packageInfo.applicationInfo == null) {
			return true;
		} else {
			return false;			
		}
	}
}
