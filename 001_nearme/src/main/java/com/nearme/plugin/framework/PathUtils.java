package com.nearme.plugin.framework;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils {

    private static Map<String, Integer> versionCache = new HashMap<String, Integer>();


    private static Map<String, String> pathCache = new HashMap<String, String>();

    public static void updateVersionCache(String pluginName, int version) {
        versionCache.put(pluginName, version);
    }

    public static String getPluginInstallPath(Context context, String pluginName)
            throws IOException {
        if (null == versionCache.get(pluginName)) {
            int version = PluginFrameworkVersionSpUtils.getInstance(context)
                    .getCurInstalledVersion(pluginName);
            if (Integer.MIN_VALUE == version) {
                Pattern pattern = createPluginPattern(pluginName);
                File dir = context.getDir("plugins", Context.MODE_PRIVATE);
                String match = null;
                String[] files = dir.list();
                for (String fileName : files) {
                    Matcher matcher = pattern.matcher(fileName);
                    if (matcher.matches()) {
                        match = matcher.group(2);
                        break;
                    }
                }
                if (TextUtils.isEmpty(match)) {
                    throw new IOException("未找到已安装的插件apk");
                }
                version = Integer.parseInt(match);
            }
            versionCache.put(pluginName, version);
        }
        int version = versionCache.get(pluginName);
        return getPluginInstallPath(context, pluginName, version);
    }

    public static String getPluginInstallPath(Context context, String pluginName, int version)
            throws IOException {
        String path = pathCache.get(pluginName + version);
        if (!TextUtils.isEmpty(path)) {
            return path;
        }
        String nameExcludeExtension = getNameExcludExtension(pluginName);
        String fileName = nameExcludeExtension + "_" + version + ".apk";
        File file = new File(context.getDir("plugins", Context.MODE_PRIVATE), fileName);
        path = file.getCanonicalPath();
        pathCache.put(pluginName + version, path);
        return path;
    }


    public static String getPluginTempPath(Context context, String pluginName, int version) {
        String tempPath = null;
        try {
            tempPath = getPluginInstallPath(context, pluginName, version) + "_temp";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempPath;
    }


    public static String getPluginUpdatePath(Context context, String pluginName, int version) {
        String updatePath = null;
        try {
            updatePath = getPluginInstallPath(context, pluginName, version) + "_update";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return updatePath;
    }


    public static String getLibPath(Context context) throws IOException {
        File libPath = context.getDir("lib", Context.MODE_PRIVATE);
        return libPath.getCanonicalPath();
    }


    public static String getOptimizedDexPath(Context context) throws IOException {
        File optimizedDirectory = context
                .getDir("odex", Context.MODE_PRIVATE);
        return optimizedDirectory.getCanonicalPath();
    }


    public static String getNameExcludExtension(String name) {
        String nameExcludeExtension = name;
        int suffixIndex = nameExcludeExtension.lastIndexOf('.');
        if (suffixIndex != -1) {
            nameExcludeExtension = nameExcludeExtension.substring(0, suffixIndex);
        }
        return nameExcludeExtension;
    }


    public static Pattern createPluginPattern(String pluginName) {
        String nameExcludeExtension = getNameExcludExtension(pluginName);
        StringBuilder regexpBuilder = new StringBuilder();
        regexpBuilder.append('(').append(nameExcludeExtension).append(')');
        regexpBuilder.append("_(\\w+)(\\.\\w+)?");
        Pattern pattern = Pattern.compile(regexpBuilder.toString());
        return pattern;
    }
}
