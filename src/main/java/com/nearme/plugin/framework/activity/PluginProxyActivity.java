/*
 * Hosts one activity class from an installed plugin APK inside this host activity. onCreate reads
 * the plugin name, component class and resource flag from the saved state or the intent extras,
 * then finds the installed APK path. It gets the APK's PackageInfo, caching it in a shared map,
 * loads the component through a plugin class loader and initializes it with this proxy. Most
 * lifecycle, key, touch, menu and state callbacks are then passed to the plugin's Activity methods
 * by reflection, falling back to the proxy's own Activity behavior while no plugin instance
 * exists. Any failure in onCreate is logged and the proxy finishes itself.
 */
package com.nearme.plugin.framework.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.nearme.plugin.framework.ApkFileParser;
import com.nearme.plugin.framework.LogUtils;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginStatic;
import com.nearme.plugin.framework.RefInvoker;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <strong> For Activity Host Apk to extend instead of Original Activity of
 * Plugin</strong> 动态加载并启动插件的代理Activity
 * 
 * This activity proxy takes care of Lifecycle of the real launching activity in
 * plugin Apk .
 */
@SuppressLint("NewApi")
public abstract class PluginProxyActivity extends Activity {

    /**
     * Read from the "PLUGIN_NAME" key and used to look up the install path; also written to and
     * read back from saved state.
     */
    private String pluginName;

    /**
     * Fully qualified class name loaded through the plugin class loader; when empty, onCreate
     * replaces it with the first activity declared in the package.
     */
    private String launchComponent;

    private String pluginApkPath; // 当前启动的插件apk文件路径

    /**
     * Compared with PluginStatic.USER_HOST_RESOURCES to build the boolean passed to init; defaults
     * to 0 when the key is absent.
     */
    private int useHostResources;

    /**
     * Set by onKeyUp for BACK and cleared by onBackPressed with compareAndSet, so each BACK key-up
     * sends at most one back press to the plugin.
     */
    private AtomicBoolean backKeyPressed = new AtomicBoolean(false);

    /**
     * Stays null when onCreate fails before the class is instantiated; most forwarding methods
     * check it and use the proxy's own behavior instead.
     */
    private IPluginActivity pluginActivity; // 插件启动实例

    /**
     * Used only by startActivityForResult to mark internal plugin launches with the plugin name.
     */
    protected abstract String getPluginName();

    /**
     * Set-up runs as a chain in which each step happens only while errInfo is still null, so the
     * first failure skips the rest and becomes the logged reason for finishing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        LogUtils.log(LogUtils.TAG, "PluginProxyActivity onCreate intent = " + intent);

        // Activity requires super.onCreate, so this flag makes the fallback below run it exactly
        // once when the plugin path stops before reaching it.
        boolean superOnCreateCalled = false;
        String errInfo = null;
        Bundle bundle = savedInstanceState;
        // Saved state takes precedence; when restoring, the intent extras are not read here. The
        // plugin class loader is set before getExtras so extras unparcel with plugin classes.
        if (bundle == null) {
            if (null != PluginStatic.sClassloader) {
                intent.setExtrasClassLoader(PluginStatic.sClassloader);
            }
            bundle = getIntent().getExtras();
        }
        // With an empty bundle every key reads as null, so the check below reports "Param error!".
        if (bundle == null) { // 没有参数时按参数错误处理
            bundle = new Bundle();
        }
        pluginName = bundle.getString("PLUGIN_NAME");
        launchComponent = bundle.getString("LAUNCH_COMPONENT");
        useHostResources = bundle.getInt("USE_HOST_RESOURCES", 0);
        try {
            // A thrown exception leaves pluginApkPath null, which also ends in "Param error!".
            pluginApkPath = PathUtils.getPluginInstallPath(this, pluginName);
        } catch (Exception e) {
            LogUtils.error(LogUtils.TAG, LogUtils.getExceptionInfo(e));
        }
        if (!TextUtils.isEmpty(pluginName) && !TextUtils.isEmpty(pluginApkPath)) {
            File apkFile = new File(pluginApkPath);
            if (apkFile.exists()) {
                try {
                    // The cache is keyed by APK path and the file is parsed only on a miss; a
                    // failed parse caches nothing, so the next launch tries again.
                    PackageInfo info = PluginStatic.sPackageInfoMap.get(pluginApkPath);
                    if (info == null) {
                        info = ApkFileParser.getPackageInfo(this, pluginApkPath, 1);
                        if (info == null) {
                            errInfo = "Get Package Info Failed!";
                        } else {
                            PluginStatic.sPackageInfoMap.put(pluginApkPath, info);
                        }
                    }
                    if (errInfo == null) {
                        // For example, an empty component with declared activities [A, B] launches
                        // A.
                        if (TextUtils.isEmpty(launchComponent)) {
                            if (info.activities == null || info.activities.length == 0) {
                                errInfo = "Activity Not Found!";
                            } else {
                                launchComponent = info.activities[0].name;
                            }
                        }
                        if (errInfo == null) {
                            final ClassLoader cl = PluginStatic.getOrCreateClassLoaderByPath(this, info, pluginApkPath);
                            // Lets the plugin read its own Parcelable extras from the proxy's
                            // intent.
                            getIntent().setExtrasClassLoader(cl);
                            // The class needs a public no-argument constructor and must implement
                            // IPluginActivity; otherwise the exception is caught below and turned
                            // into errInfo.
                            pluginActivity = (IPluginActivity) cl
                                    .loadClass(launchComponent)
                                    .newInstance();
                            pluginActivity.init(pluginApkPath, this, cl, info, useHostResources == PluginStatic.USER_HOST_RESOURCES);
                            // Gives the plugin instance the proxy's intent, so its own getIntent
                            // sees the launch extras.
                            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "setIntent",
                                    new Class[]{Intent.class}, new Object[]{getIntent()});
                            errInfo = null;
                        }
                    }
                    if (errInfo == null) {
                        // Order: preOnCreate runs before the proxy's super.onCreate, then the
                        // plugin's onCreate gets the same saved state. Exceptions from the
                        // plugin's onCreate reach the catch below.
                        pluginActivity.preOnCreate();
                        super.onCreate(savedInstanceState);
                        superOnCreateCalled = true;
                        RefInvoker.invokeMethodAndThrowsException(pluginActivity, Activity.class.getName(),
                                "onCreate", new Class[]{Bundle.class}, new Object[]{savedInstanceState});

                    }

                } catch (Exception e) {
                    // Any exception here, including class loading or plugin onCreate failures, is
                    // kept as text and leads to finish().
                    errInfo = LogUtils.getExceptionInfo(e);
                }
            } else {
                errInfo = "plugin file not exsist!";
            }
        } else {
            errInfo = "Param error!";
        }
        if (!superOnCreateCalled) {
            super.onCreate(savedInstanceState);
        }
        // The logged fields show what was resolved, which may be null when parameters were
        // missing.
        if (errInfo != null) {
            LogUtils.log(LogUtils.TAG, "PluginProxyActivity.onCreate startPlugin errInfo = " + errInfo);
            LogUtils.log(LogUtils.TAG, "attach info : mPluginName = " + pluginName + ", mPluginActivityName"
                    + launchComponent + ", mPluginApkFilePath" + pluginApkPath);
            finish();
        } else {
            LogUtils.log(LogUtils.TAG, "PluginProxyActivity start successfully!");
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Only launches carrying this flag with non-null extras are tagged; the name comes from
        // getPluginName(), not from the pluginName field.
        if(intent.getBooleanExtra("PARAM_START_PLUGIN_INTERNAL_ACTIVITIE", false)) {
            Bundle data = intent.getExtras();
            if(data != null) {
                data.putString("PLUGIN_NAME",this.getPluginName());
                intent.putExtras(data);
            }
        }
        super.startActivityForResult(intent, requestCode);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passed to the plugin only when the new intent carries a true "CLEAR_TOP" extra;
        // otherwise only the proxy sees it.
        if(pluginActivity != null && intent.getBooleanExtra("CLEAR_TOP", false)) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onNewIntent",
                    new Class[]{Intent.class}, new Object[]{intent});
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        // The plugin gets the key first; the proxy's default handling runs only if the plugin
        // returns false.
        if (pluginActivity != null) {
            bRet = (Boolean) RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onKeyDown",
                    new Class[]{int.class, KeyEvent.class}, new Object[]{keyCode, event});
        }
        if (!bRet) {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    protected void onStart() {
        // The proxy's own lifecycle step runs before the plugin's for start, resume, stop and
        // pause.
        super.onStart();
        if (this.pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onStart", new Class[]{}, new Object[]{});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onResume", new Class[]{}, new Object[]{});
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onStop", new Class[]{}, new Object[]{});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onPause", new Class[]{}, new Object[]{});
        }
    }

    @Override
    protected void onDestroy() {
        // The plugin's onDestroy runs after the proxy's, and exceptions from the reflective call
        // are printed and swallowed.
        super.onDestroy();
        if (pluginActivity != null) {
            try {
                RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onDestroy",
                        new Class[]{}, new Object[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtils.log(LogUtils.TAG, "PluginProxyActivity onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != pluginActivity) {
            try {
                // Result extras are unparcelled with the plugin class loader so plugin types in
                // the returned intent can be read.
                if (null != PluginStatic.sClassloader
                        && null != data) {
                    data.setExtrasClassLoader(PluginStatic.sClassloader);
                }
                RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onActivityResult",
                        new Class[]{int.class, int.class, Intent.class}, new Object[]{requestCode, resultCode, data});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key-up, not key-down, arms the plugin back path, so a back press without a BACK
        // key-up goes to the proxy's own handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            backKeyPressed.set(true);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // If a BACK key-up was seen, the flag is cleared and only the plugin's onBackPressed runs;
        // otherwise the proxy handles the back press itself.
        if (backKeyPressed.compareAndSet(true, false)) {
            try {
                RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onBackPressed",
                        new Class[]{}, new Object[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // 调用super.onBackPressed()之前，通过反射调用FragmentManager的noteStateNotSaved方法，清除已保存状态标记
                FragmentManager fm = getFragmentManager();
                fm.getClass().getMethod("noteStateNotSaved").invoke(fm);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onWindowFocusChanged",
                    new Class[]{boolean.class}, new Object[]{hasFocus});
        }
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        // While a plugin is loaded, callers of the proxy's inflater get the plugin's inflater
        // instead.
        if (pluginActivity != null) {
            return pluginActivity.getLayoutInflater();
        }
        return super.getLayoutInflater();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The three options-menu methods return the plugin's result alone; super runs only when no
        // plugin is loaded.
        boolean bRet = true;
        if (pluginActivity != null) {
            bRet = (Boolean) RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onCreateOptionsMenu",
                    new Class[]{Menu.class}, new Object[]{menu});
        } else {
            bRet = super.onCreateOptionsMenu(menu);
        }
        return bRet;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean bRet = true;
        if (pluginActivity != null) {
            bRet = (Boolean) RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onPrepareOptionsMenu",
                    new Class[]{Menu.class}, new Object[]{menu});
        } else {
            bRet = super.onPrepareOptionsMenu(menu);
        }
        return bRet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        if (pluginActivity != null) {
            bRet = (Boolean) RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onOptionsItemSelected",
                    new Class[]{MenuItem.class}, new Object[]{item});
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (pluginActivity != null) { // 插件自己的onMenuItemSelected已分发给它的onOptionsItemSelected
            return (Boolean) RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onMenuItemSelected",
                    new Class[]{int.class, MenuItem.class}, new Object[]{featureId, item});
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Plugin restore runs after super, then the proxy fields are read back; USE_HOST_RESOURCES
        // reads 0 when absent.
        super.onRestoreInstanceState(savedInstanceState);
        if (pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onRestoreInstanceState",
                    new Class[]{Bundle.class}, new Object[]{savedInstanceState});
        }
        pluginName = savedInstanceState.getString("PLUGIN_NAME");
        launchComponent = savedInstanceState.getString("LAUNCH_COMPONENT");
        useHostResources = savedInstanceState.getInt("USE_HOST_RESOURCES");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The plugin writes first, then the proxy's three keys are put, replacing any values the
        // plugin stored under the same names, before super saves.
        if (this.pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onSaveInstanceState",
                    new Class[]{Bundle.class}, new Object[]{outState});
        }
        outState.putString("PLUGIN_NAME", pluginName);
        outState.putString("LAUNCH_COMPONENT", launchComponent);
        outState.putInt("USE_HOST_RESOURCES", useHostResources);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a plugin loaded, the proxy's own onTouchEvent is not called; the plugin's return
        // value is used.
        boolean bRet = false;
        if (pluginActivity != null) {
            bRet = (Boolean) RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onTouchEvent",
                    new Class[]{MotionEvent.class}, new Object[]{event});
        } else {
            bRet = super.onTouchEvent(event);
        }
        return bRet;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Dispatch is handed wholly to the plugin when present, so the proxy's
        // super.dispatchTouchEvent does not run in that case.
        boolean bRet = false;
        if (pluginActivity != null) {
            bRet = (Boolean) RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "dispatchTouchEvent",
                    new Class[]{MotionEvent.class}, new Object[]{ev});
        } else {
            bRet = super.dispatchTouchEvent(ev);
        }
        return bRet;
    }

    @Override
    public void onUserInteraction() {
        // Same either-or rule: plugin or proxy, never both.
        if (pluginActivity != null) {
            RefInvoker.invokeMethod(pluginActivity, Activity.class.getName(), "onUserInteraction",
                    new Class[]{}, new Object[]{});
        } else {
            super.onUserInteraction();
        }
    }

    /**
     * Returns null when onCreate failed to create the plugin instance.
     */
    public IPluginActivity getPlugin() {
        return pluginActivity;
    }

}
