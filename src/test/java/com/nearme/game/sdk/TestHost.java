/*
 * Resets, before each test, the static fields that outlive one Robolectric test in the SDK, the
 * plugin framework and the game service API class, then makes a new Host, which after closes.
 * Fields reachable directly are reset in place; private ones go through field, set and clear,
 * which look a field up by name and make it accessible. init and await block through host.await
 * until a condition holds, and Reply keeps what an ApiCallback was told, so await can poll its
 * code.
 */
package com.nearme.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.example.game.Host;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.childrenmonitor.DataAcquisitionTool;
import com.nearme.game.sdk.common.hook.ForegroundHelper;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.service.ui.service.ApiPluginService;
import com.nearme.plugin.framework.ApkFileParser;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginFrameworkVersionSpUtils;
import com.nearme.plugin.framework.PluginStatic;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Around each test: clears the static state of the SDK and of the stand-in service, which
 * outlives Robolectric's per-test application, and gives the test the example's {@link Host}.
 */
public class TestHost extends ExternalResource {

    /**
     * Made in before, closed in after; tests reach the application through host.app.
     */
    public Host host;

    @Override
    protected void before() throws Exception {
        set(PluginFrameworkVersionSpUtils.class, "instance", null);
        // clear empties the cache object the class already holds instead of replacing it, so the
        // class keeps using the same instance.
        clear(PathUtils.class, "cacheForVersion");
        clear(PathUtils.class, "cacheForPluginPath");
        clear(ApkFileParser.class, "cacheForPackgeInfo");
        clear(PluginStatic.class, "sClassLoaderMap");
        // sPackageInfoMap and sClassloader are reset directly; nulling sClassloader lets a test
        // check which loader a new bind has set.
        PluginStatic.sPackageInfoMap.clear();
        PluginStatic.sClassloader = null;
        set(ForegroundHelper.class, "incrementCalled", false);
        set(ForegroundHelper.class, "foregroundActivitiesCount", 0);
        ProxyInstrumentationImp.mActivities.clear();
        set(ProxyInstrumentationImp.class, "startFromOgc", false);
        set(GameCenterSDK.class, "mInstance", null);
        clear(GCInternal.class, "callbacks");
        set(GCInternalImpl.class, "isSingle", true);
        set(DataAcquisitionTool.class, "mDataCollectStop", true);
        set(DataAcquisitionTool.class, "mCacheTouchData", new StringBuilder());
        set(DataAcquisitionTool.class, "mDataAcquisitionBean", new DataAcquisitionTool.DataBean());
        ApiPluginService.sToken = null;
        ApiPluginService.sSsoid = null;
        // 18 is the field's starting value, so the service's adult check (sAge >= 18) answers true
        // until a test sends request 100088.
        ApiPluginService.sAge = 18;
        ApiPluginService.REQUESTS.clear();
        // ORDERS and AGREEMENTS are private, so they are emptied through reflection; PAID and
        // REQUESTS are public.
        clear(ApiPluginService.class, "ORDERS");
        clear(ApiPluginService.class, "AGREEMENTS");
        ApiPluginService.PAID.clear();
        // The Host is made only after every static field above is reset.
        host = new Host();
    }

    @Override
    protected void after() {
        host.close();
    }

    /** Inits the SDK with settings, as a game does, and waits for the service to answer 7001. */
    public GameCenterSDK init(boolean singleGame, String appKey) {
        // REQUESTS becoming non-empty only shows that a first request reached the service; the
        // reply's code is not checked here.
        GameCenterSDK.init(new GameCenterSettings(singleGame, appKey, "secret", true, true), host.app);
        host.await(() -> ApiPluginService.REQUESTS.size() > 0);
        return GameCenterSDK.getInstance();
    }

    /** Waits until the reply has come. */
    public Reply await(Reply reply) {
        // onSuccess sets 1001 and onFailure the given code, so either callback ends the wait.
        host.await(() -> null != reply.code);
        return reply;
    }

    /** Gives the application the manifest meta-data that a game declares. */
    public void setMetaData(Bundle metaData) {
        // Writes into Robolectric's mutable package info for the app's own package, so later
        // PackageManager reads of applicationInfo.metaData return this bundle.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    public static Object get(Class<?> owner, String name) throws Exception {
        // The null receiver means only static fields can be read this way.
        return field(owner, name).get(null);
    }

    /** A field of an object, static or not. */
    public static Field field(Object target, String name) throws Exception {
        // Uses the runtime class, and getDeclaredField finds only fields that class itself
        // declares; a superclass field throws NoSuchFieldException.
        return field(target.getClass(), name);
    }

    public static void set(Class<?> owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }

    /**
     * A value that is neither Map nor Collection is cast to LongSparseArray; any other type throws
     * ClassCastException, and a null value throws NullPointerException.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        Object value = field(owner, name).get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else if (value instanceof Collection) {
            ((Collection<?>) value).clear();
        } else {
            ((android.util.LongSparseArray<?>) value).clear();
        }
    }

    public static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // setAccessible lets private and final-free static fields be read and written.
        field.setAccessible(true);
        return field;
    }

    /** An ApiCallback that keeps what it was told. */
    public static class Reply implements ApiCallback {
        public String msg;
        /**
         * An Integer, not an int, so null means no reply has come yet.
         */
        public Integer code;

        @Override
        public void onSuccess(String resultMsg) {
            msg = resultMsg;
            // 1001 is the code the service uses for success.
            code = 1001;
        }

        @Override
        public void onFailure(String resultMsg, int resultCode) {
            msg = resultMsg;
            code = resultCode;
        }
    }
}
