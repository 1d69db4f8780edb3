/*
 * Tests the plugin framework's install and load paths under Robolectric. install copies the named
 * asset into the app's plugins folder as an apk whose file name ends in the version, records that
 * version under PLUGIN, and returns a status; stageUpdate places a second apk at the update path
 * and records its version, so the next install chooses among asset, update and installed apk. The
 * proxy tests then load classes from the installed apk through the PLUGIN_NAME and
 * LAUNCH_COMPONENT extras, and check that a missing, unsafe or unparsable plugin loads nothing.
 * TestHost clears the framework's caches and version store before each test.
 */
package com.nearme.plugin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.nearme.game.sdk.TestHost;
import com.nearme.game.sdk.component.proxy.ProxyActivity;
import com.nearme.game.sdk.component.proxy.ProxyApiService;
import com.nearme.game.sdk.component.proxy.ProxyUserCenterOperateReceiver;
import com.nearme.game.service.ui.activity.PluginActivity;
import com.nearme.plugin.framework.receiver.PluginProxyBroadcastReceiver;
import com.oppo.usercenter.sdk.helper.UserCenterOperateReceiver;

import dalvik.system.DexClassLoader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PluginFrameworkTest {

    /**
     * PLUGIN is the key versions are recorded under and the PLUGIN_NAME extra; the 309101 in ASSET
     * is the version the tests expect after installing it.
     */
    private static final String PLUGIN = "oppo_game_service.so";
    private static final String ASSET = "oppo_game_service_309101.so";

    @Rule
    public final TestHost test = new TestHost();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private int install(String asset) {
        // Returns one of PluginLoader's INSTALL_STATUS_ constants.
        return PluginLoader.installPlugin(app, PLUGIN, asset, true);
    }

    private File installed(int version) {
        // The path install is expected to write for a given version, in the app's "plugins"
        // directory.
        return new File(app.getDir("plugins", 0), "oppo_game_service_" + version + ".apk");
    }

    private int recorded() {
        // The version the framework has recorded as installed for PLUGIN.
        return PluginFrameworkVersionSpUtils.getInstance(app).getCurInstalledVersion(PLUGIN);
    }

    private void stageUpdate(int version) throws Exception {
        // The file is copied before its version is recorded; a recorded version with no file is
        // ignored, as the next test shows.
        String path = PathUtils.getPluginUpdatePath(app, PLUGIN, version);
        assertTrue(FileUtil.copyFile(new FileInputStream("target/update-plugin.apk"), path));
        PluginFrameworkVersionSpUtils.getInstance(app).saveUpdateVersion(PLUGIN, version);
    }

    @Test
    public void installsFromAssetsThenTakesNewerUpdateAndSkipsInstalled() throws Exception {
        // On an empty state the asset is installed, and its version, 309101, is taken from the
        // asset's file name.
        assertEquals(PluginLoader.INSTALL_STATUS_REINSTALL, install(ASSET));
        assertTrue(installed(309101).exists());
        assertEquals(309101, recorded());

        // Same asset again: nothing newer, so nothing is copied.
        assertEquals(PluginLoader.INSTALL_STATUS_ALREADY_INSTALLED, install(ASSET));

        stageUpdate(309102);
        // Update 309102 is newer than installed 309101, so it replaces it; the old apk is deleted
        // and the install path now resolves to the new file.
        assertEquals(PluginLoader.INSTALL_STATUS_REINSTALL, install(ASSET));
        assertTrue(installed(309102).exists());
        assertFalse(installed(309101).exists());
        assertEquals(309102, recorded());
        assertEquals(installed(309102).getCanonicalPath(), PathUtils.getPluginInstallPath(app, PLUGIN));
    }

    @Test
    public void versionChoiceAmongAssetUpdateAndInstalled() throws Exception {
        // No asset and nothing installed: nothing to fall back on.
        try {
            // No asset, no update and no install for this name must throw; fail throws
            // AssertionError, which this catch does not take, so a normal return still fails the
            // test.
            PluginLoader.installPlugin(app, "other_plugin.so", null, true);
            fail();
        } catch (RuntimeException expected) {
        }
        // An update no newer than the asset loses to the asset.
        stageUpdate(309100);
        // Update 309100 is older than asset 309101, so the asset is installed and 309101 is
        // recorded.
        assertEquals(PluginLoader.INSTALL_STATUS_REINSTALL, install(ASSET));
        assertEquals(309101, recorded());
        // A recorded update whose file is gone is ignored.
        PluginFrameworkVersionSpUtils.getInstance(app).saveUpdateVersion(PLUGIN, 309200);
        assertEquals(PluginLoader.INSTALL_STATUS_ALREADY_INSTALLED, install(ASSET));
        // Once installed, the plugin stays usable with no asset named.
        assertEquals(PluginLoader.INSTALL_STATUS_ALREADY_INSTALLED, install(null));
    }

    @Test
    public void packageNoNewerThanInstalledApkKeepsInstalledPlugin() throws Exception {
        // An asset with a newer file name but the installed apk's version code.
        String apk = "target/assets/nearme/" + ASSET;
        // The same apk as ASSET is stored as installed version 309100, so its file name is older
        // than the asset's 309101 but its version code is the same.
        assertTrue(FileUtil.copyFile(apk, installed(309100).getPath()));
        PluginFrameworkVersionSpUtils.getInstance(app).saveCurInstalledVersion(PLUGIN, 309100);
        // Each install entry point sees no newer version code and keeps the installed plugin: the
        // loader reports already installed, the installer returns true.
        assertEquals(PluginLoader.INSTALL_STATUS_ALREADY_INSTALLED, install(ASSET));
        assertEquals(PluginLoader.STATUS_ALREADY_INSTALLED, PluginLoader.installPlugin(app, PLUGIN, ASSET));
        assertTrue(PluginInstaller.installPlugin(app, PLUGIN, ASSET));
        assertTrue(PluginInstaller.install(app, PLUGIN, ASSET));
        // Neither the file nor the recorded 309100 changed.
        assertTrue(installed(309100).exists());
        assertEquals(309100, recorded());
        // An update with a newer file name but the installed apk's version code.
        PluginFrameworkVersionSpUtils.getInstance(app).saveCurInstalledVersion(PLUGIN, 309101);
        // The same apk is now both the installed 309101 and the update 309200, so the update's
        // version code is no newer and no reinstall happens.
        assertTrue(FileUtil.copyFile(apk, installed(309101).getPath()));
        assertTrue(FileUtil.copyFile(apk, PathUtils.getPluginUpdatePath(app, PLUGIN, 309200)));
        PluginFrameworkVersionSpUtils.getInstance(app).saveUpdateVersion(PLUGIN, 309200);
        assertEquals(PluginLoader.INSTALL_STATUS_ALREADY_INSTALLED, install(ASSET));
        assertTrue(PluginInstaller.installPlugin(app, PLUGIN, ASSET));
        assertTrue(PluginInstaller.install(app, PLUGIN, ASSET));
        assertTrue(installed(309101).exists());
        assertEquals(309101, recorded());
    }

    /**
     * PLUGIN_NAME names the plugin to load, LAUNCH_COMPONENT the class inside its apk, and
     * PARAM_COMM_ACT_NAME the proxy activity class.
     */
    private Intent pluginIntent(Class<?> proxy, String component) {
        Intent intent = new Intent(app, proxy);
        intent.putExtra("PLUGIN_NAME", PLUGIN);
        intent.putExtra("LAUNCH_COMPONENT", component);
        intent.putExtra("PARAM_COMM_ACT_NAME", ProxyActivity.class.getName());
        return intent;
    }

    private IBinder bind(Intent intent) {
        // Creates the proxy service with the intent, then calls onBind directly; a null result
        // means no plugin service was loaded.
        return Robolectric.buildService(ProxyApiService.class, intent).create().get().onBind(intent);
    }

    @Test
    public void proxyApiServiceLoadsPluginServiceThroughDexClassLoader() {
        install(ASSET);
        // After install, the bind gets a binder from the plugin service named by LAUNCH_COMPONENT.
        IBinder binder = bind(pluginIntent(ProxyApiService.class,
                "com.nearme.game.service.ui.service.ApiPluginService"));
        assertNotNull(binder);
        // Loading went through a DexClassLoader built for the installed apk, kept in PluginStatic.
        assertTrue(PluginStatic.sClassloader instanceof DexClassLoader);
    }

    @Test
    public void missingBadOrAlteredPluginLoadsNothing() throws Exception {
        install(ASSET);
        String service = "com.nearme.game.service.ui.service.ApiPluginService";
        Intent missing = pluginIntent(ProxyApiService.class, service);
        missing.removeExtra("PLUGIN_NAME");
        // With no PLUGIN_NAME the bind returns null; a name that climbs out of the plugin folder
        // with "../" does too.
        assertNull(bind(missing));
        Intent bad = pluginIntent(ProxyApiService.class, service);
        bad.putExtra("PLUGIN_NAME", "../" + PLUGIN);
        assertNull(bind(bad));

        Intent activity = pluginIntent(ProxyActivity.class, "com.nearme.game.service.ui.activity.LoginActivity");
        activity.putExtra("PLUGIN_NAME", "../" + PLUGIN);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, activity).create().get();
        // For an activity, the same unsafe name leaves no plugin, and the proxy finishes itself.
        assertNull(proxy.getPlugin());
        assertTrue(proxy.isFinishing());
        // Started with no extras at all.
        proxy = Robolectric.buildActivity(ProxyActivity.class, new Intent(app, ProxyActivity.class)).create().get();
        assertNull(proxy.getPlugin());
        assertTrue(proxy.isFinishing());

        // An installed file that no longer parses: the receiver forwards nothing and does not throw.
        UserCenterOperateReceiver.RECEIVED.clear();
        // Overwrites the installed apk with 16 bytes that are not an apk; the receiver must
        // swallow the parse failure and forward nothing.
        assertTrue(FileUtil.copyFile(new ByteArrayInputStream(new byte[16]), installed(309101).getPath()));
        new PluginProxyBroadcastReceiver().onReceive(app, pluginIntent(PluginProxyBroadcastReceiver.class,
                "com.oppo.usercenter.sdk.helper.UserCenterOperateReceiver"));
        assertTrue(UserCenterOperateReceiver.RECEIVED.isEmpty());
        // An installed file replaced by another apk after its install: its hash no longer matches.
        assertTrue(FileUtil.copyFile("target/update-plugin.apk", installed(309101).getPath()));
        // The installed file has been swapped for update-plugin.apk after install, so the bind
        // returns null.
        assertNull(bind(pluginIntent(ProxyApiService.class, service)));
    }

    @Test
    public void proxyActivityLoadsPluginActivityAndForwardsLifecycle() {
        install(ASSET);
        // setup runs create, start and resume; the intent has no key_messager extra, so the plugin
        // activity neither replies nor finishes.
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class,
                pluginIntent(ProxyActivity.class, "com.nearme.game.service.ui.activity.LoginActivity")).setup();
        PluginActivity plugin = (PluginActivity) controller.get().getPlugin();
        // Pausing, stopping and destroying the proxy must reach the plugin in the same order, with
        // preOnCreate before onCreate.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("preOnCreate", "onCreate", "onStart", "onResume", "onPause", "onStop",
                "onDestroy"), plugin.calls);
    }

    @Test
    public void proxyReceiverForwardsBroadcastToPluginReceiver() {
        install(ASSET);
        UserCenterOperateReceiver.RECEIVED.clear();
        // The intent carries only an action and no plugin extras, yet the plugin receiver gets it,
        // so this proxy finds its plugin and component without them.
        new ProxyUserCenterOperateReceiver().onReceive(app, new Intent("usercenter.operate"));
        assertEquals(Arrays.asList("usercenter.operate"), UserCenterOperateReceiver.RECEIVED);
    }
}
