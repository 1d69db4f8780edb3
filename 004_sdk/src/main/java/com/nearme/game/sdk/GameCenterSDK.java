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

public class GameCenterSDK {
    private static GameCenterSDK instance;

    private static GameCenterImpl impl;

    private GameCenterSDK(GameCenterSettings settings, Context context) {
        impl = GameCenterImpl.getInstance(settings, context);
    }

    public static void init(GameCenterSettings settings, Context context) {
        if (null == instance) {
            synchronized (GameCenterSDK.class) {
                if (null == instance) {
                    instance = new GameCenterSDK(settings, context);
                }
            }
        }
    }

    public static GameCenterSDK getInstance() {
        if (null == instance || null == impl) {
            throw new RuntimeException("GameCenterSDK must be init before call getInstance.");
        }
        return instance;
    }

    public void onResume(Activity activity) {
        impl.onResume(activity);
    }

    public void onPause() {
        impl.requestWithCode(7017);
    }

    public void onExit(Activity activity, GameExitCallback exitCallback) {
        impl.sendRequestWithContext(activity, 7015, new ExitCallback(impl, exitCallback, activity));
    }

    public void doLogin(Context context, ApiCallback loginCallback) {
        impl.sendRequestWithContext(context, 7003, new LoginCallback(impl, loginCallback));
    }

    public void doSinglePay(Context context, PayInfo payInfo, SinglePayCallback singlePayCallback) {
        impl.doSinglePay(context, 7008, payInfo, singlePayCallback);
    }

    public void doPay(Context context, PayInfo payInfo, ApiCallback payCallback) {
        impl.doPay(context, payInfo, payCallback);
    }

    public void doGetUserInfo(Context context, ReqUserInfoParam reqUserInfoParam, ApiCallback callback) {
        impl.sendRequest(7011, reqUserInfoParam, callback);
    }


    /**
     * 获取Token与Ssoid
     *
     * @param context  context
     * @param callBack 回调
     */
    public void doGetTokenAndSsoid(Context context, ApiCallback callBack) {
        impl.requestTokenAndSsoid(callBack);
    }

    /**
     * 上报数据
     *
     * @param reportParam 上报数据
     */
    public void doReportData(ReportParam reportParam) {
        impl.reportData(reportParam);
    }

    public void doReportUserGameInfoData(Context context, ReportUserGameInfoParam userGameInfoParam, ApiCallback callback) {
        impl.sendRequest(7014, userGameInfoParam, callback);
    }
}
