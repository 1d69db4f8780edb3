package com.nearme.plugin.framework;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Clears the plugin framework's static caches, which outlive Robolectric's per-test application. */
public final class FrameworkState {

    public static void reset() throws Exception {
        set(PluginFrameworkVersionSpUtils.class, "instance", null);
        clear(PathUtils.class, "cacheForVersion");
        clear(PathUtils.class, "cacheForPluginPath");
        clear(ApkFileParser.class, "cacheForPackgeInfo");
        clear(PluginStatic.class, "sClassLoaderMap");
        PluginStatic.sPackageInfoMap.clear();
        PluginStatic.sClassloader = null;
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Object value = field(owner, name).get(null);
        if (value instanceof Map) {
            ((Map<?, ?>) value).clear();
        } else {
            ((List<?>) value).clear();
        }
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        field(owner, name).set(null, value);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
