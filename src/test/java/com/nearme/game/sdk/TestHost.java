package com.nearme.game.sdk;

import android.app.ActivityThread;
import android.app.Instrumentation;

import com.nearme.game.sdk.common.hook.ForegroundHelper;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.plugin.framework.ApkFileParser;
import com.nearme.plugin.framework.PathUtils;
import com.nearme.plugin.framework.PluginFrameworkVersionSpUtils;
import com.nearme.plugin.framework.PluginStatic;

import org.junit.rules.ExternalResource;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part around each test: clears the SDK's static state, which outlives
 * Robolectric's per-test application, and puts back Robolectric's Instrumentation that the SDK's
 * hook replaces.
 */
public class TestHost extends ExternalResource {

    private Instrumentation instrumentation;

    @Override
    protected void before() throws Exception {
        set(PluginFrameworkVersionSpUtils.class, "instance", null);
        clear(PathUtils.class, "cacheForVersion");
        clear(PathUtils.class, "cacheForPluginPath");
        clear(ApkFileParser.class, "cacheForPackgeInfo");
        clear(PluginStatic.class, "sClassLoaderMap");
        PluginStatic.sPackageInfoMap.clear();
        PluginStatic.sClassloader = null;
        set(ForegroundHelper.class, "incrementCalled", false);
        set(ForegroundHelper.class, "foregroundActivitiesCount", 0);
        ProxyInstrumentationImp.mActivities.clear();
        instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
    }

    @Override
    protected void after() {
        try {
            Field field = ActivityThread.class.getDeclaredField("mInstrumentation");
            field.setAccessible(true);
            field.set(ActivityThread.currentActivityThread(), instrumentation);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Class<?> owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Object value = field(owner, name).get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((List<?>) value).clear();
        }
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
