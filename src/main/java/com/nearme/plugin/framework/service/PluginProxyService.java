/*
 * Host-side Service that runs a service class loaded from a plugin APK and forwards its lifecycle
 * calls to it. The first onStart, onStartCommand or onBind calls startPlugin, which reads the
 * plugin name and class from the extras, resolves the APK path, loads and initialises the
 * IPluginService and calls its pluginOnCreate. The instance and its plugin name, class and path
 * are kept in fields and reused, and startPluginSuccess lets later calls skip loading. A later
 * start for a different plugin or class returns false and is not forwarded. Subclasses supply
 * getPluginName, which tags activities started from inside the plugin.
 */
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
 * 这个Service角色做为一个代理，宿主需要有一个继承于该类的Service实体，这样才能启动插件中的Service
 */
public abstract class PluginProxyService extends Service {

    private static final String TAG                    = "PluginProxyService";
    /**
     * Plugin name and service class of the loaded instance, compared against each later start
     * request.
     */
    private String              mPluginName;
    private String              mPluginServiceName;

    /**
     * Null until initPlugin succeeds, and reset to null after a failed start so the next request
     * loads again.
     */
    private IPluginService      mPluginService;
    /**
     * Raw USE_HOST_RESOURCES extra; initPlugin turns it into a boolean by comparing it with
     * PluginStatic.USER_HOST_RESOURCES.
     */
    private int                 mUseHostResources;
    private String              mApkFilePath           = null;
    private String              mCommActName;

    /**
     * Set only after a lifecycle call has reached the plugin; once true, onStartCommand and onBind
     * bypass startPlugin.
     */
    private boolean             startPluginSuccess     = false;

    public void onStart(Intent intent, int startId) {
        boolean ret = startPlugin(intent);
        // The call is forwarded only when startPlugin returned true and an instance exists.
        if (ret && null != mPluginService) {
            mPluginService.pluginOnStart(intent, startId);
            startPluginSuccess = true;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass result is the fallback return value when the plugin cannot be started.
        int res = super.onStartCommand(intent, flags, startId);
        LogUtils.log(TAG, "onStartCommand::startPluginSuccess = " + startPluginSuccess);
        if (startPluginSuccess) { // 说明已经load好了插件，直接调用插件实例对应的方法
            // On this path the intent's plugin extras are not checked again; the call goes
            // straight to the loaded instance.
            res = mPluginService.pluginOnStartCommand(intent, flags, startId);
        } else {
            boolean ret = startPlugin(intent);
            if (ret && null != mPluginService) {
                res = mPluginService.pluginOnStartCommand(intent, flags, startId);
                startPluginSuccess = true;
            }
        }
        return res;
    }

    public IBinder onBind(Intent intent) {
        // Stays null when the plugin cannot be started, so the binding client receives no binder.
        IBinder res = null;
        if (startPluginSuccess) { // 说明已经load好了插件，直接调用插件实例对应的方法
            res = mPluginService.pluginOnBind(intent);
        } else {
            boolean ret = startPlugin(intent);
            if (ret && null != mPluginService) {
                res = mPluginService.pluginOnBind(intent);
                startPluginSuccess = true;
            }
        }
        return res;
    }

    public boolean onUnbind(Intent intent) {
        boolean res = false;
        // Unbind and destroy only forward to an existing instance and never try to load one.
        if (null != mPluginService) {
            res = mPluginService.pluginOnUnbind(intent);
        }
        return res;
    }

    public void onDestroy() {
        if (null != mPluginService)
            mPluginService.pluginOnDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        boolean internal = intent.getBooleanExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", false);
        LogUtils.log(TAG, "startActivity::internal = " + internal);
        if (internal) { // 说明是插件内部启动新的Activity，这样的该Activity也需要加上 PLUGIN_NAME
            Bundle bundle = intent.getExtras();
            // With no extras bundle, the intent is started unchanged and gets no PLUGIN_NAME.
            if (null != bundle) {
                LogUtils.log(TAG, "getPluginName() = " + getPluginName());
                bundle.putString("PLUGIN_NAME", getPluginName());
                intent.putExtras(bundle);
            }
        }
        super.startActivity(intent);
    }

    /********************************** 为便去实现一些功能，新增的接口方法 *****************************************/

    /**
     * 返回插件名称
     */
    protected abstract String getPluginName();

    /**
     * 启动插件中相对应的service对象
     *
     * @param intent 传递给service的intent对象
     * @return intent为空，插件加载失败，或已加载的插件与本次请求的插件不一致时返回false，否则返回true
     */
    protected boolean startPlugin(Intent intent) {
        // A null intent fails before any field or log setting changes.
        if (null == intent) {
            LogUtils.log(TAG, "startPlugin::intent is empty");
            return false;
        }
        // Log settings are reinitialised from every start intent, with logging on by default.
        boolean logEnable = intent.getBooleanExtra("LOG_ENABLE", true);
        String logTag = intent.getStringExtra("LOG_TAG");
        LogUtils.logInit(logEnable, logTag);
        LogUtils.log(LogUtils.TAG, "PluginProxyService.startPlugin intent = " + intent);

        String pluginName = intent.getStringExtra("PLUGIN_NAME");
        String launchService = intent.getStringExtra("LAUNCH_COMPONENT");

        String pluginApkFilePath = null;
        // Same single-path-element check as isPlainFileName below; otherwise the path stays null
        // and the request fails as "Param missing!".
        if (isPlainFileName(pluginName)) {
            try {
                pluginApkFilePath = PathUtils.getPluginInstallPath(this, pluginName);
            } catch (IOException e) {
                LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
            }
        }

        // Returns before any field changes: with "a.apk"/X loaded, a request for "a.apk"/X gives
        // true and "a.apk"/Y gives false. mPluginName is non-empty here because loading required
        // it.
        if (null != mPluginService) { // 说明已经load好了插件，这这里判断下两次启动是否是同一个插件
            return mPluginName.equals(pluginName) && mPluginServiceName.equals(launchService);
        }

        // Fields are overwritten before validation, so after a failed attempt they describe that
        // last request.
        mApkFilePath = pluginApkFilePath;
        mPluginName = pluginName;
        mPluginServiceName = launchService;
        mUseHostResources = intent.getIntExtra("USE_HOST_RESOURCES", 0); // 1: only use host resources
        mCommActName = intent.getStringExtra("PARAM_COMM_ACT_NAME");

        if (null != PluginStatic.sClassloader) { // 为了避免ClassNotFound
            intent.setExtrasClassLoader(PluginStatic.sClassloader);
        }

        String errInfo = null;
        if (TextUtils.isEmpty(mPluginName) || TextUtils.isEmpty(mApkFilePath)) {
            errInfo = "Param missing!";
        } else {
            File f = new File(mApkFilePath);
            if (!f.exists()) {
                errInfo = "plugin file not exsist!";
            } else {
                try {
                    // initPlugin returns null or throws; pluginOnCreate runs once per successful
                    // load, before the first forwarded start or bind call.
                    errInfo = initPlugin();
                    if (null == errInfo) {
                        mPluginService.pluginOnCreate();
                    }
                } catch (Exception e) {
                    errInfo = LogUtils.getExceptionInfo(e);
                }

            }
        }

        if (null != errInfo) {
            // 加载失败的插件不保留，下次启动重新加载
            mPluginService = null;
            LogUtils.log(LogUtils.TAG, "PluginProxyService.startPlugin errInfo = " + errInfo);
            LogUtils.log(LogUtils.TAG, "attach info : pluginName = " + pluginName + ", launchService = " + launchService + ", pluginApkFilePath = "
                    + pluginApkFilePath);
        } else {
            LogUtils.log(LogUtils.TAG, "PluginProxyService start successfully!");
        }
        // True only when the plugin was loaded, initialised and created in this call.
        return null == errInfo;
    }

    /**
     * Loads the class named mPluginServiceName from the APK at mApkFilePath, creates it and
     * initialises it with the stored fields; it depends on startPlugin setting them first. It
     * returns null on success and reports failures by throwing, for example a ClassCastException
     * from the unchecked cast.
     */
    private String initPlugin() throws Exception {
        LogUtils.log(TAG, "initPlugin");
        PackageInfo packageInfo = PluginStatic.getOrCreatePkgInfo(this, mApkFilePath);
        ClassLoader classLoader = PluginStatic.getOrCreateClassLoaderByPath(this, packageInfo, mApkFilePath);
        Class<IPluginService> pluginServiceClass = (Class<IPluginService>) classLoader.loadClass(mPluginServiceName);

        mPluginService = pluginServiceClass.newInstance();
        // The host-resources flag is true only when the stored extra equals
        // PluginStatic.USER_HOST_RESOURCES; the default 0 gives false unless that constant is 0.
        mPluginService.init(mPluginName, mApkFilePath, this, classLoader, packageInfo, mUseHostResources == PluginStatic.USER_HOST_RESOURCES, mCommActName);

        return null;
    }

    /**
     * Accepts only a non-empty name with no path separators that is not "." or "..".
     */
    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name) && name.equals(new File(name).getName()) && !".".equals(name)
                && !"..".equals(name);
    }
}
