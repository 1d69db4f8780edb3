package com.nearme.plugin.framework;

import java.lang.reflect.Method;

/**
 * 反射调用工具，代理Activity通过它把生命周期方法转发给插件Activity
 */
public class RefInvoker {

    private static final String TAG = "RefInvoker";

    /**
     * 调用失败时记录日志并返回null
     */
    public static Object invokeMethod(Object target, String className, String methodName,
                                      Class[] paramTypes, Object[] paramValues) {
        try {
            return invokeMethodAndThrowsException(target, className, methodName, paramTypes, paramValues);
        } catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getExceptionInfo(e));
        }
        return null;
    }

    /**
     * 按className中声明的方法调用target，方法可为非public
     */
    public static Object invokeMethodAndThrowsException(Object target, String className, String methodName,
                                                        Class[] paramTypes, Object[] paramValues) throws Exception {
        // The lookup uses className's declared signature, so passing Activity's name still runs
        // the plugin's override through normal dispatch. Exceptions from the method arrive wrapped
        // in InvocationTargetException.
        Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
        method.setAccessible(true);
        return method.invoke(target, paramValues);
    }
}
