/*
 * Stand-in for the game service plugin's API service (outside code, not part of the SDK). The SDK
 * installs the plugin APK from its assets and loads this class through its plugin framework; it
 * is a plain stand-in for a sign-in and billing service, not a rebuild of it.
 */
package com.nearme.game.service.ui.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.nearme.plugin.framework.service.IPluginService;

public class ApiPluginService implements IPluginService {

    private Service proxy;
    private String commActName;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    });

    @Override
    public void init(String pluginName, String apkFilePath, Service proxyService, ClassLoader classLoader,
                     PackageInfo packageInfo, boolean useHostResources, String commActName) {
        this.proxy = proxyService;
        this.commActName = commActName;
    }

    @Override
    public void pluginOnCreate() {
    }

    @Override
    public void pluginOnStart(Intent intent, int startId) {
    }

    @Override
    public int pluginOnStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder pluginOnBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean pluginOnUnbind(Intent intent) {
        return false;
    }

    @Override
    public void pluginOnDestroy() {
    }
}
