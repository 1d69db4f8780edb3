package com.nearme.plugin.framework.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginStatic;

import java.io.File;
import java.io.IOException;

/**
 * 此{@link Service}用作插件中{@link Service}的代理，由此{@link Service}加载插件apk包中相应的{@link Service}，并执行{@link Service}的相应周期函数。
 *
 */
public abstract class PluginProxyService extends Service {

	private IPluginService pluginService;
	private String pluginName;
	private String pluginPath;
	private String launchComponent;
	private int useHostResources;
	private String commActivityName;
	private boolean pluginStarted;

	@Override
	public void onStart(Intent intent, int startId) {
		if (startPlugin(intent) && pluginService != null) {
			pluginService.pluginOnStart(intent, startId);
			pluginStarted = true;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnFlag = super.onStartCommand(intent, flags, startId);
		LogUtils.log("PluginProxyService", "onStartCommand::startPluginSuccess = " + pluginStarted);
		if (pluginStarted) {
			returnFlag = pluginService.pluginOnStartCommand(intent, flags, startId);
		} else {
			if (startPlugin(intent) && pluginService != null) {
				returnFlag = pluginService.pluginOnStartCommand(intent, flags, startId);
				pluginStarted = true;
			}
		}
		return returnFlag;
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder pluginBinder = null;
		if (pluginStarted) {
			pluginBinder = pluginService.pluginOnBind(intent);
		} else {
			if (startPlugin(intent) && pluginService != null) {
				pluginBinder = pluginService.pluginOnBind(intent);
				pluginStarted = true;
			}
		}
		return pluginBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		boolean onUnbind = false;
		if (pluginService != null) {
			onUnbind = pluginService.pluginOnUnbind(intent);
		}
		return onUnbind;
	}

	@Override
	public void onDestroy() {
		if (pluginService != null) {
			pluginService.pluginOnDestroy();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		boolean internal = intent.getBooleanExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", false);
		LogUtils.log("PluginProxyService", "startActivity::internal = " + internal);
		if (internal) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				LogUtils.log("PluginProxyService", "getPluginName() = " + getPluginName());
				bundle.putString("PLUGIN_NAME", getPluginName());
				intent.putExtras(bundle);
			}
		}
		super.startActivity(intent);
	}

	/**
	 * 按插件名到本地找到相应的apk文件，并将其{@link Service}加载
	 *
	 * @param intent
	 * @return 是否启动插件
	 */
	private boolean startPlugin(Intent intent) {
		if (intent == null) {
			LogUtils.log("PluginProxyService", "startPlugin::intent is empty");
			return false;
		}
		LogUtils.logInit(intent.getBooleanExtra("LOG_ENABLE", true), intent.getStringExtra("LOG_TAG"));
		LogUtils.log(LogUtils.TAG, "PluginProxyService.startPlugin intent = " + intent);
		String errInfo = null;

		String pluginName = intent.getStringExtra("PLUGIN_NAME");
		String launchComponent = intent.getStringExtra("LAUNCH_COMPONENT");
		String pluginApkFilePath = null;
		if (isPlainFileName(pluginName)) {
			try {
				pluginApkFilePath = PathUtils.getPluginInstallPath(this, pluginName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (pluginService != null) {
			if (this.pluginName.equals(pluginName) && this.launchComponent.equals(launchComponent)) {
				return true;
			} else {
				return false;
			}
		} else {
			this.pluginPath = pluginApkFilePath;
			this.pluginName = pluginName;
			this.launchComponent = launchComponent;
			this.useHostResources = intent.getIntExtra("USE_HOST_RESOURCES", 0);
			this.commActivityName = intent.getStringExtra("PARAM_COMM_ACT_NAME");

			if (PluginStatic.sClassloader != null) {
				intent.setExtrasClassLoader(PluginStatic.sClassloader);
			}
		}

		if (TextUtils.isEmpty(pluginName) || TextUtils.isEmpty(pluginApkFilePath)) {
			errInfo = "Param missing!";
		} else {
			File f = new File(pluginApkFilePath);
			if (!f.exists()) {
				errInfo = "plugin file not exsist!";
			} else {
				try {
					LogUtils.log("PluginProxyService", "initPlugin");
					PackageInfo pi = PluginStatic.getOrCreatePkgInfo(this, pluginPath);
					ClassLoader pluginClassLoader = PluginStatic.getOrCreateClassLoaderByPath(this, pi, pluginPath);
					Class<?> localClass = pluginClassLoader.loadClass(this.launchComponent);
					pluginService = (IPluginService) localClass.newInstance();
					pluginService.init(pluginName, pluginApkFilePath, this, pluginClassLoader, pi, useHostResources == 1,
							commActivityName);
					errInfo = null;
					pluginService.pluginOnCreate();

				} catch (Exception e) {
					errInfo = LogUtils.getExceptionInfo(e);
				}
			}
		}

		if (errInfo != null) {
			LogUtils.log(LogUtils.TAG, "PluginProxyService.startPlugin errInfo = " + errInfo);
			LogUtils.log(LogUtils.TAG, "attach info : pluginName = " + pluginName + ", launchService = "
					+ launchComponent + ", pluginApkFilePath = " + pluginApkFilePath);
			return true;
		} else {
			LogUtils.log(LogUtils.TAG, "PluginProxyService start successfully!");
			return true;
		}
	}

	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && name.equals(new File(name).getName()) && !".".equals(name)
				&& !"..".equals(name);
	}

	protected abstract String getPluginName();
}
