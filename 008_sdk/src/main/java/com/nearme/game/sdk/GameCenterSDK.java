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
 * Description: GameCenterSDK类
 */

public class GameCenterSDK {

    /**
     * instance and internalImpl are set once per process. internalImpl is static, so every
     * instance method depends on init having succeeded.
     */
    private static GameCenterSDK instance;
    private static GCInternalImpl internalImpl;

    /**
     * 获取game center sdk 单例
     * @return Instance
     */
    public static GameCenterSDK getInstance() {
        // init silently does nothing outside the main process, so this call then throws there.
        if (instance == null)
            throw new RuntimeException("GameCenterSDK must be init before call getInstance().");
        return instance;
    }

    private GameCenterSDK(GameCenterSettings gameCenterSettings, Context context) {
        internalImpl = new GCInternalImpl(context, gameCenterSettings);
    }

    private GameCenterSDK(String appKey, Context context) {
        internalImpl = new GCInternalImpl(context, appKey);
    }

    /**
     * The caller's settings object is modified in place: the package name and version are filled
     * in.
     */
    @Deprecated
    public static void init(GameCenterSettings gameCenterSettings, Context context) {
        // The first check without the lock keeps repeat calls cheap. The second check inside the
        // lock stops two threads from both creating the SDK.
        if (isMainProcess(context) && instance == null) {
            synchronized (GameCenterSDK.class) {
                if (instance == null) {
                    gameCenterSettings.pkgName = context.getPackageName();
                    try {
                        final PackageInfo packageInfo = context.getPackageManager()
                                .getPackageInfo(gameCenterSettings.pkgName, 0);
                        gameCenterSettings.versionCode = packageInfo.versionCode;
                        gameCenterSettings.versionName = packageInfo.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    instance = new GameCenterSDK(gameCenterSettings, context);
                }
            }
        }
    }

    /**
     * Initialize the game center SDK.
     */
    public static void init(String appKey, Context context) {
        // This variant builds the settings from manifest meta-data, and can throw if "app_key" is
        // missing.
        if (isMainProcess(context) && instance == null) {
            synchronized (GameCenterSDK.class) {
                if (instance == null) {
                    instance = new GameCenterSDK(appKey, context);
                }
            }
        }
    }

    // 判断当前进程是否为UI主进程
    private static boolean isMainProcess(Context context) {
        String pkgName = context.getPackageName();
        String proName = AppUtil.getCurrentProcessName(context);
        // 进程名不等于pkgName说明是子进程
        if (!pkgName.equals(proName)) {
            return false;
        }

        int pid = Process.myPid();
        int ppid = AppUtil.getPPid(pid);
        // getPPid is applied twice, giving the grandparent of the current process.
        ppid = AppUtil.getPPid(ppid);
        if (1 != Math.abs(ppid) && 0 != ppid) { // 祖父进程须为1或0
            return false;
        }
        return true;
    }

    /**
     * 退出游戏流程
     * @param activity 调起的activity
     * @param exitCallback 退出回调函数
     */
    public void onExit(Activity activity, GameExitCallback exitCallback) {
        internalImpl.onExit(activity, exitCallback);
    }

    /**
     * 设置app退出回调
     * @param pAppExitCallback 退出回调函数
     */
    public void onAppExit(GameExitCallback pAppExitCallback) {
        internalImpl.onAppExit(pAppExitCallback);
    }

    /**
     * 开放登陆接口
     * @param context 调起的activity
     * @param loginCallback 登陆参数回调函数
     */
    public void doLogin(Context context, final ApiCallback loginCallback) {
        internalImpl.doLogin(context, loginCallback);
    }

    /**
     * 单机支付接口
     * @param context 调起的activity
     * @param pPayInfo 支付参数
     * @param pCallback 支付参数回调函数
     */
    public void doSinglePay(Context context, PayInfo pPayInfo, final SinglePayCallback pCallback) {
        internalImpl.doSinglePayRequest(context,pPayInfo,pCallback);
    }

    /**
     * 网游支付接口
     * @param context 调起的activity
     * @param pPayInfo 支付参数
     * @param pCallback 支付参数回调函数
     */
    public void doPay(Context context, PayInfo pPayInfo, final ApiCallback pCallback) {
        internalImpl.doPayRequest(context,pPayInfo,pCallback);
    }

    /**
     * 获取用户信息接口
     */
    public void doGetUserInfo(ReqUserInfoParam pReqParam, final ApiCallback callback) {
        internalImpl.doGetUserInfo(pReqParam,callback);
    }

    /**
     * 获取token和ssoid
     */
    public void doGetTokenAndSsoid(final ApiCallback callback) {
        internalImpl.doGetTokenAndSsoid(callback);
    }

    /**
     * 获取验证信息
     */
    public void doGetVerifiedInfo(ApiCallback callback) {
        internalImpl.doGetVerifiedInfo(callback);
    }

    /**
     * 获取游戏论坛地址
     */
    public void doGetForumUrl(final ApiCallback callback) {
        internalImpl.doGetForumUrl(callback);
    }

    @Deprecated
    public void doReqVerifiy(final ApiCallback callback) {
    }

    /**
     * 上报接口
     */
    public void doReportData(ReportParam pReportParam) {
        internalImpl.doReportData(pReportParam);
    }

    /**
     * 上报用户游戏信息接口
     */
    public void doReportUserGameInfoData(ReportUserGameInfoParam pParam, ApiCallback callback) {
        internalImpl.doReportUserGameInfoData(pParam,callback);
    }

    /**
     * 获取VIP等级
     */
    public void doGetVIPGrade(ApiCallback callback) {
        internalImpl.doGetVIPGrade(callback);
    }

    /**
     * 判断游戏是否通过中心拉起进程的
     */
    public static boolean isFromGameCenter(Context context, Intent intent) {
        return GCInternalImpl.startFromGameCenter(context, intent);
    }

    /**
     * 拉起游戏中心
     * @param context 调起的activity
     */
    public void launchGameCenter(Context context) {
        internalImpl.launchGameCenter(context);
    }


}
