package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;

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
 * Process-wide singleton. The implementation is held statically and created once by init.
 */
public class GameCenterSDK {
    private static GCInternalImpl internalImpl;
    private static GameCenterSDK instance;

    private GameCenterSDK(GameCenterSettings settings, Context context) {
        internalImpl = new GCInternalImpl(context, settings);
    }

    private GameCenterSDK(String appKey, Context context) {
        internalImpl = new GCInternalImpl(context, appKey);
    }

    /**
     * Every instance method depends on init having run in the main process first; otherwise this
     * throws.
     */
    public static GameCenterSDK getInstance() {
        if (instance == null) {
            throw new RuntimeException("GameCenterSDK must be init before call getInstance().");
        }

        return instance;
    }

    @Deprecated
    public static void init(GameCenterSettings gameCenterSettings, Context context) {
        // Outside the main process init does nothing, so getInstance in such a process always
        // throws.
        if (!isMainProcess(context)) return;

        // Double-checked creation; a second init with different arguments is ignored once an
        // instance exists.
        if (instance == null) {
            synchronized (GameCenterSDK.class) {
                if (instance == null) {
                    instance = new GameCenterSDK(gameCenterSettings, context);
                }
            }
        }
    }

    public static void init(String appKey, Context context) {
        if (!isMainProcess(context)) return;

        if (instance == null) {
            synchronized (GameCenterSDK.class) {
                if (instance == null) {
                    instance = new GameCenterSDK(appKey, context);
                }
            }
        }
    }

    private static boolean isMainProcess(Context context) {
        String pkg = context.getPackageName();
        if (!pkg.equals(AppUtil.getCurrentProcessName(context))) {
            return false;
        }

        // Takes the parent of the parent process. A result of 0, 1 or -1 counts as the main
        // process; any other ancestry makes init skip setup even when the process name matches.
        int ppid = AppUtil.getPPid(AppUtil.getPPid(android.os.Process.myPid()));
        return Math.abs(ppid) == 1 || ppid == 0;
    }

    public void onResume(Activity activity) {
        internalImpl.onResume(activity);
    }

    public void onPause() {
        internalImpl.onPause();
    }

    public void onExit(Activity activity, GameExitCallback exitCallback) {
        internalImpl.onExit(activity, exitCallback);
    }

    public void doLogin(Context context, ApiCallback callback) {
        internalImpl.doLogin(context, callback);
    }

    public void doSinglePay(Context context, PayInfo payInfo, SinglePayCallback callback) {
        internalImpl.doSinglePayRequest(context, payInfo, callback);
    }

    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        internalImpl.doPayRequest(context, payInfo, callback);
    }

    /**
     * The parameter name hides the static field; inside this method "instance" is the request
     * parameter.
     */
    public void doGetUserInfo(ReqUserInfoParam instance, ApiCallback callback) {
        internalImpl.doGetUserInfo(instance, callback);
    }

    public void doGetTokenAndSsoid(ApiCallback callback) {
        internalImpl.doGetTokenAndSsoid(callback);
    }

    public void doGetVerifiedInfo(ApiCallback callback) {
        internalImpl.doGetVerifiedInfo(callback);
    }

    public void doReqVerifiy(ApiCallback callback) {
        internalImpl.doReqVerifiy(callback);
    }

    public void doReportData(ReportParam param) {
        internalImpl.doReportData(param);
    }

    public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
        internalImpl.doReportUserGameInfoData(param, callback);
    }

    public static boolean isFromGameCenter(Context context) {
        return GCInternalImpl.startFromGameCenter(context);
    }

    public void launchGameCenter(Context context) {
        internalImpl.launchGameCenter(context);
    }
}
