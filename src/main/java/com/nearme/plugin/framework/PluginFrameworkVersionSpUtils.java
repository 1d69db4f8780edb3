/*
 * Stores each plugin's installed version, pending update version and installed MD5 in one private
 * SharedPreferences file. Each value sits under a key made of a fixed prefix plus the plugin name.
 * All callers share a single instance and a single Editor.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PluginFrameworkVersionSpUtils {

	public static final String SP_NAME = "plugin_framework";
	public static final String CUR_VERION_KEY_PREFIX = "cur_version_of_";
	public static final String UPDATE_VERION_KEY_PREFIX = "update_version_of_";
    public static final String CUR_VERION_MD5 = "cur_version_md5_of_";

	private static PluginFrameworkVersionSpUtils instance;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	private PluginFrameworkVersionSpUtils(Context context) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	/**
	 * Double-checked creation: the context passed on the first call decides which preferences are
	 * used from then on.
	 */
	public static PluginFrameworkVersionSpUtils getInstance(Context context) {
		if (null == instance) {
			synchronized (PluginFrameworkVersionSpUtils.class) {
				if (null == instance) {
					instance = new PluginFrameworkVersionSpUtils(context);
				}
			}
		}
		return instance;
	}

	public boolean saveCurInstalledVersion(String pluginName, int version) {
		editor.putInt(CUR_VERION_KEY_PREFIX + pluginName, version);
		return editor.commit();
	}

	/**
	 * Integer.MIN_VALUE marks an absent entry, and PathUtils checks for it before falling back to
	 * a directory scan.
	 */
	public int getCurInstalledVersion(String pluginName) {
		return sp.getInt(CUR_VERION_KEY_PREFIX + pluginName, Integer.MIN_VALUE);
	}

	public boolean saveUpdateVersion(String pluginName, int version) {
		editor.putInt(UPDATE_VERION_KEY_PREFIX + pluginName, version);
		return editor.commit();
	}

	public int getUpdateVersion(String pluginName) {
		return sp.getInt(UPDATE_VERION_KEY_PREFIX + pluginName,
				Integer.MIN_VALUE);
	}

    public void saveCurInstalledVersionMd5(String pluginName, String md5) {
        editor.putString(CUR_VERION_MD5 + pluginName, md5);
        // apply writes asynchronously and reports no result, unlike the commit used by the version
        // setters.
        editor.apply();
	}

    public String getCurInstalledVersionMd5(String pluginName) {
        return sp.getString(CUR_VERION_MD5 + pluginName, "1245252sdfthre4235");
    }
}
