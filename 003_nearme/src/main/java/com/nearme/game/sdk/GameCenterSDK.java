package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;

/**
 * 游戏中心SDK主入口
 */

public class GameCenterSDK {

    /**
     * Static, so the instance methods use whichever impl the last init created; instance is set
     * only once.
     */
    private static GCInternalImpl impl;

    private static GameCenterSDK instance;

    /**
     * Throws until one of the init methods has run in the main process.
     */
    public static GameCenterSDK getInstance() {
        if (instance == null) {
            throw new RuntimeException("GameCenterSDK must be init before call getInstance().");
        }
        return instance;
    }

    private GameCenterSDK(GameCenterSettings settings, Context context) {
        impl = new GCInternalImpl(context, settings);
    }

    private GameCenterSDK(String appKey, Context context) {
        impl = new GCInternalImpl(context, appKey);
    }

    /**
     * 初始化此SDK
     *
     * @param settings SDK相关配置,包括是否横屏、是否单机游戏
     * @param context  Activity对象
     */
    @Deprecated
    public static void init(GameCenterSettings settings, Context context) {
        // Double-checked creation under the class lock. Calls from other processes, or after the
        // first init, are ignored without any signal.
        if (isMainProcess(context) && null == instance) {
            synchronized (GameCenterSDK.class) {
                if (null == instance) {
                    settings.pkgName = context.getPackageName();
                    try {
                        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(settings.pkgName, 0);
                        settings.versionCode = packageInfo.versionCode;
                        settings.versionName = packageInfo.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    instance = new GameCenterSDK(settings, context);
                }
            }
        }
    }

    /**
     * 初始化此SDK
     *
     * @param appKey  平台appkey
     * @param context Activity对象
     */
    public static void init(String appKey, Context context) {
        if (isMainProcess(context) && null == instance) {
            synchronized (GameCenterSDK.class) {
                if (null == instance) {
                    instance = new GameCenterSDK(appKey, context);
                }
            }
        }
    }

    /**
     * 是否为主进程
     */
    private static boolean isMainProcess(Context context){
        boolean isMain = false;
        String pkgName = context.getPackageName();
        if (pkgName.equals(AppUtil.getCurrentProcessName(context))) {
            int processId = Process.myPid();
            int ppid = AppUtil.getPPid(processId);
            ppid = AppUtil.getPPid(ppid);
            if (1 == Math.abs(ppid) || 0 == ppid) {
                isMain = true;
            }
        }
        return isMain;
    }

    /**
     * This overload always asks the user to confirm before exiting.
     */
    public void onExit(Activity activity, GameExitCallback mExitCallback) {
        impl.onExit(activity, mExitCallback, true);
    }

    public void onExit(Activity activity, GameExitCallback mExitCallback, boolean isConfirmExit) {
        impl.onExit(activity, mExitCallback, isConfirmExit);
    }

    /**
     * Only stores the callback; it is not called here.
     */
    public void onAppExit(GameExitCallback mAppExitCallback) {
        impl.onAppExit(mAppExitCallback);
    }

    /**
     * 进行登录操作
     *
     * @param context  Activity对象
     * @param callback 登录状态回调
     */
    public void doLogin(Context context, ApiCallback callback) {
        impl.doLogin(context, callback);
    }

    /**
     * 请进行单机支付
     */
    public void doSinglePay(Context context, PayInfo info, SinglePayCallback callback) {
        impl.doSinglePayRequest(context, info, callback);
    }

    /**
     * 请进行网游支付
     */
    public void doPay(Context context, PayInfo info, ApiCallback callback) {
        impl.doPayRequest(context, info, callback);
    }

    /**
     * 请求获取用户信息
     */
    public void doGetUserInfo(ReqUserInfoParam reqParam, ApiCallback callback) {
        impl.doGetUserInfo(reqParam, callback);
    }

    /**
     * 请求获取用户的token和ssoid
     */
    public void doGetTokenAndSsoid(ApiCallback callback) {
        impl.doGetTokenAndSsoid(callback);
    }

    /**
     * 获取已登录用户的实名认证相关信息
     */
    public void doGetVerifiedInfo(ApiCallback callback) {
        impl.doGetVerifiedInfo(callback);
    }

    /**
     * 获取论坛引导页URL
     */
    public void doGetForumUrl(ApiCallback callback) {
        impl.doGetForumUrl(callback);
    }

    /**
     * 请进行数据上报
     */
    public void doReportData(ReportParam params) {
        impl.doReportData(params);
    }

    /**
     * 当前登录用户信息上传到OGC环境
     */
    public void doReportUserGameInfoData(ReportUserGameInfoParam params, ApiCallback callback) {
        impl.doReportUserGameInfoData(params, callback);
    }

    /**
     * 请求获取游戏内用户VIP等级
     */
    public void doGetVIPGrade(ApiCallback callback) {
        impl.doGetVIPGrade(callback);
    }

    /**
     * 判断游戏是否由游戏中心启动
     *
     * @param intent  当前Activity对应的Intent
     */
    public static boolean isFromGameCenter(Context context, Intent intent) {
        return GCInternalImpl.startFromGameCenter(context, intent);
    }

    /**
     * 启动游戏中心
     */
    public void launchGameCenter(Context context) {
        impl.launchGameCenter(context);
    }

    /**
     * 跳转到游戏中心用户的权益详情页
     */
    public void jumpPrivilege(ApiCallback callback) {
        impl.doJumpGCPrivilegePage(callback);
    }
}
