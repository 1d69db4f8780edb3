package com.nearme.plugin.framework.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

/**
 * 插件中的Service实现此接口，由{@link PluginProxyService}加载并转发其生命周期
 */
public interface IPluginService {

    /**
     * Called once by the proxy right after instantiation and before pluginOnCreate;
     * useHostResources is true only when the intent's USE_HOST_RESOURCES extra equals
     * PluginStatic.USER_HOST_RESOURCES.
     */
    void init(String pluginName, String apkFilePath, Service proxyService, ClassLoader classLoader,
              PackageInfo packageInfo, boolean useHostResources, String commActName);

    void pluginOnCreate();

    void pluginOnStart(Intent intent, int startId);

    int pluginOnStartCommand(Intent intent, int flags, int startId);

    IBinder pluginOnBind(Intent intent);

    boolean pluginOnUnbind(Intent intent);

    void pluginOnDestroy();
}
