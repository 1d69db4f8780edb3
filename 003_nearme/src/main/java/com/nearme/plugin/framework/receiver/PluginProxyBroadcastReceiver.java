package com.nearme.plugin.framework.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginStatic;

import java.io.File;
import java.io.IOException;

/**
 * 此{@link BroadcastReceiver}用作插件中{@link BroadcastReceiver}的代理，由此{@link BroadcastReceiver}加载插件apk包中相应的{@link BroadcastReceiver}，并执行{@link BroadcastReceiver}的相应周期函数。
 *
 */
public class PluginProxyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (LogUtils.sDebug) {
			LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive intent = " + intent);
		}
		IPluginBroadcastReceiver pluginReceiver = this.loadReceiver(context, intent);
		if (LogUtils.sDebug) {
			LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.onReceive receiver = " + pluginReceiver);
		}
		if (pluginReceiver != null) {
			pluginReceiver.pluginOnReceive(context, intent);
		}

	}

	/**
	 * 按插件名到本地找到相应的apk文件，并将其{@link BroadcastReceiver}加载
	 *
	 * @param context
	 * @param intent
	 * @return 加载的插件中相应的{@link BroadcastReceiver}
	 */
	private IPluginBroadcastReceiver loadReceiver(Context context, Intent intent) {
		String errInfo = null;
		String pluginName = intent.getStringExtra("PLUGIN_NAME");
		String launchComponent = intent.getStringExtra("LAUNCH_COMPONENT");
		String pluginApkFilePath = null;
		IPluginBroadcastReceiver pluginReceiver = null;
		ClassLoader pluginClassLoader = null;

		if (isPlainFileName(pluginName)) {
			try {
				pluginApkFilePath = PathUtils.getPluginInstallPath(context, pluginName);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(pluginName) || TextUtils.isEmpty(pluginApkFilePath)) {
			errInfo = "Param error!";
		} else {
			File f = new File(pluginApkFilePath);
			if (!f.exists()) {
				errInfo = "plugin file not exsist!";
			} else {
				PackageInfo pi = PluginStatic.getOrCreatePkgInfo(context, pluginApkFilePath);
				try {
					pluginClassLoader = PluginStatic.getOrCreateClassLoaderByPath(context, pi, pluginApkFilePath);
					Class<?> localClass = pluginClassLoader.loadClass(launchComponent);
					pluginReceiver = (IPluginBroadcastReceiver) localClass.newInstance();
					pluginReceiver.init(pluginName, pluginApkFilePath, this, pluginClassLoader, false);
				} catch (Exception e) {
					errInfo = LogUtils.getExceptionInfo(e);
				}
			}
		}
		if (errInfo != null) {
			LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver.startPlugin errInfo = " + errInfo);
			LogUtils.log(LogUtils.TAG, "attach info : pluginApk = " + pluginName + ", launchReceiver = " + launchComponent
					+ ", pluginApkFilePath = " + pluginApkFilePath);
		} else {
			LogUtils.log(LogUtils.TAG, "PluginProxyBroadcastReceiver start successfully!");
		}
		return pluginReceiver;
	}

	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && name.equals(new File(name).getName()) && !".".equals(name)
				&& !"..".equals(name);
	}

}
