package com.nearme.plugin.framework.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;

/**
 * 插件中的Activity实现此接口，由{@link PluginProxyActivity}加载；其余生命周期方法通过反射按
 * {@link Activity}的方法调用，因此实现类也须继承{@link Activity}
 */
public interface IPluginActivity {

    /**
     * Called before preOnCreate and the reflected onCreate. useHostResources is true only when the
     * extra equals 1.
     */
    void init(String apkFilePath, Activity proxyActivity, ClassLoader classLoader,
              PackageInfo packageInfo, boolean useHostResources);

    void preOnCreate();

    LayoutInflater getLayoutInflater();
}
