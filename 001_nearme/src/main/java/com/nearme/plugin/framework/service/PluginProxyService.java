package com.nearme.plugin.framework.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.nearme.plugin.framework.ApkFileParser;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginStatic;

import java.io.File;
import java.io.IOException;

/**
 * 插件代理的服务
 */
public abstract class PluginProxyService extends Service {
    private IPluginService pluginService;
    private boolean pluginStarted;
    private String pluginName;
    private String launchComponent;
    private int useHostResources;
    private String pluginFilePath;
    private String commActivityName;

    public void onStart(Intent intent, int startId) {
        if (startPlugin(intent)) {
            if (pluginService != null) {
                pluginService.pluginOnStart(intent, startId);
                pluginStarted = true;
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, flags, startId);
        if (pluginStarted) {
            ret = pluginService.pluginOnStartCommand(intent, flags, startId);
        } else if (startPlugin(intent)) {
            if (pluginService != null) {
                ret = pluginService.pluginOnStartCommand(intent, flags, startId);
                pluginStarted = true;
            }
        }
        return ret;
    }

    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (pluginStarted) {
            ret = pluginService.pluginOnBind(intent);
        } else if (startPlugin(intent)) {
            if (pluginService != null) {
                ret = pluginService.pluginOnBind(intent);
                pluginStarted = true;
            }
        }
        return ret;
    }

    public boolean onUnbind(Intent intent) {
        boolean ret = false;
        if (pluginService != null) {
            ret = pluginService.pluginOnUnbind(intent);
        }
        return ret;
    }

    public void onDestroy() {
        if (pluginService != null) {
            pluginService.pluginOnDestroy();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        boolean commonActivity = intent.getBooleanExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", false);
        if (commonActivity) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.putString("PLUGIN_NAME", getPluginName());
                intent.putExtras(extras);
            }
        }
        super.startActivity(intent);
    }

    protected abstract String getPluginName();

    private boolean startPlugin(Intent intent) {
        if (intent == null) {
            return false;
        }
        LogUtils.logInit(intent.getBooleanExtra("LOG_ENABLE", true), intent.getStringExtra("LOG_TAG"));
        LogUtils.log(LogUtils.TAG, "PluginProxyService.startPlugin intent = " + intent);
        String pluginName = intent.getStringExtra("PLUGIN_NAME");
        String launcherService = intent.getStringExtra("LAUNCH_COMPONENT");
        String errInfo = null;
        String pluginApkFilePath = null;
        try {
            pluginApkFilePath = PathUtils.getPluginInstallPath(this, pluginName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (pluginService != null) {
            if (this.pluginName.equals(pluginName) && this.launchComponent.equals(launcherService)) {
                return true;
            } else {
                return false;
            }
        }
        this.pluginFilePath = pluginApkFilePath;
        this.pluginName = pluginName;
        this.launchComponent = launcherService;
        this.useHostResources = intent.getIntExtra("USE_HOST_RESOURCES", 0);
        this.commActivityName = intent.getStringExtra("PARAM_COMM_ACT_NAME");
        if (PluginStatic.sClassloader != null) {
            intent.setExtrasClassLoader(PluginStatic.sClassloader);
        }
        if (!TextUtils.isEmpty(this.pluginName) && !TextUtils.isEmpty(this.pluginFilePath)) {
            File pluginApkFile = new File(this.pluginFilePath);
            if (pluginApkFile.exists()) {
                try {
                    do {
                        PackageInfo packageInfo = PluginStatic.sPackageInfoMap.get(this.pluginFilePath);
                        if (packageInfo == null) {
                            packageInfo = ApkFileParser.getPackageInfo(this, this.pluginFilePath, PackageManager.GET_ACTIVITIES);
                            if (packageInfo == null) {
                                errInfo = "Get Package Info Failed!";
                                break;
                            }
                            PluginStatic.sPackageInfoMap.put(this.pluginFilePath, packageInfo);
                        }
                        ClassLoader classLoader = PluginStatic.getOrCreateClassLoaderByPath(PluginProxyService.this,packageInfo, pluginFilePath);
                        Object service = classLoader.loadClass(launchComponent).newInstance();
                        pluginService = (IPluginService) service;
                        pluginService.init(this.pluginName, this.pluginFilePath, PluginProxyService.this,
                                classLoader, packageInfo, this.useHostResources == 1, this.commActivityName);
                    } while (false);
                    if (errInfo == null) {
                        pluginService.pluginOnCreate();
                    }
                } catch (Exception e) {
                    errInfo = LogUtils.getExceptionInfo(e);
                }
            } else {
                errInfo = "plugin file not exsist!";
            }
        } else {
            errInfo = "Param missing!";
        }
        if (errInfo != null) {
            LogUtils.log(LogUtils.TAG, "PluginProxyService.startPlugin errInfo = " + errInfo);
            LogUtils.log(LogUtils.TAG, "attach info : pluginName = " + pluginName +
                    ", launchService = " + launcherService +
                    ", pluginApkFilePath = " + pluginApkFilePath);
        } else {
            LogUtils.log(LogUtils.TAG, "PluginProxyService start successfully!");
        }
        return true;
    }

}
