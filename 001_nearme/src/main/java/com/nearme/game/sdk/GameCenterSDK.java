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

/**
 * 接口调用的单例类
 */
public class GameCenterSDK {
    /**
     * Static rather than per instance, so getInstance can check it; it is set only once, by the
     * constructor that init runs.
     */
    private static GameCenterImpl impl;

    /**
     * Private so that init is the only path that builds the SDK and binds the service.
     */
    private GameCenterSDK(GameCenterSettings settings, Context context) {
        impl = GameCenterImpl.create(settings, context);
    }

    /**
     * 完成一些初始化工作, 请务必在应用的入口Application中的{@link android.app.Application#onCreate()}方法里面调用, 并且不要在额外的新进程中调用此方法.
     *
     * @param settings 配置类
     * @param context  Application context
     * @外部调用 {@link GameCenterSDK#init(GameCenterSettings, Context)}
     */
    public static void init(GameCenterSettings settings, Context context) {
        // Double-checked locking: only the first call builds the SDK, and later calls ignore their
        // settings and context. The field is not volatile, so the outer check may see a stale
        // null; the inner check under the class lock keeps construction to once.
        if (instance == null) {
            synchronized (GameCenterSDK.class) {
                if (instance == null) {
                    instance = new GameCenterSDK(settings, context);
                }
            }
        }
    }

    /**
     * Declared after init, but static fields start as null whatever their order, so the null check
     * in init holds.
     */
    private static GameCenterSDK instance;

    /**
     * 返回已初始化后的单例类
     *
     * @return GameCenterSDK
     */
    public static GameCenterSDK getInstance() {
        // Both fields are tested because impl is written inside the constructor before instance is
        // assigned. A constructor that throws leaves instance null, and every call here then
        // fails.
        if (instance == null || impl == null) {
            throw new RuntimeException("GameCenterSDK must be init before call getInstance.");
        }

        return instance;
    }

    /**
     * 在{@link android.app.Activity#onResume()}生命周期中调用
     *
     * @param activity
     * @外部调用 {@link GameCenterSDK#onResume(Activity)}
     */
    public void onResume(Activity activity) {
        // Unlike onPause, the activity is handed to impl, so resume handling may need the Activity
        // itself.
        impl.onResume(activity);
    }


    /**
     * 在{@link android.app.Activity#onPause()}生命周期中调用
     *
     * @外部调用 {@link GameCenterSDK#onPause()}
     */
    public void onPause() {
        // Pause goes out as a bare request code with no params and no callback. Before init
        // completes it is only held as pending and is not sent.
        impl.sendCode(7017);
    }

    /**
     * 退出游戏<br>
     * 若游戏无退出界面, 需要尽快调用游戏的退出方法
     *
     * @param activity Activity
     * @param callback 在onSuccess中质性退出游戏
     * @外部调用 {@link GameCenterSDK#onExit(Activity, com.nearme.game.sdk.callback.GameExitCallback)}
     */
    public void onExit(Activity activity, GameExitCallback callback) {
        //交由GameCenterImpl做统一的callback封装
        impl.startActivityRequest(activity, 7015, new ExitCallbackWrapper(impl, callback, activity));
    }

    /**
     * 登录游戏<br>
     *
     * @param context  a Context, 不可为应用的ApplicationContext
     * @param callback 登录的回调接口实现
     */
    public void doLogin(Context context, ApiCallback callback) {
        //交由GameCenterImpl做统一的callback封装
        impl.startActivityRequest(context, 7003, new LoginCallbackWrapper(impl, callback));
    }

    /**
     * 单机应用支付<br>
     *
     * @param context  a Context, 不可为应用的ApplicationContext
     * @param callback 支付的回调接口实现
     */
    public void doSinglePay(Context context, PayInfo payInfo, SinglePayCallback callback) {
        // Single pay takes its own callback type and is not routed through the sendRequest path.
        impl.doSinglePay(context, payInfo, callback);
    }

    /**
     * 支付<br>
     *
     * @param context  a Context, 不可为应用的ApplicationContext
     * @param callback 支付的回调接口实现
     */
    public void doPay(Context context, PayInfo payInfo, ApiCallback callback) {
        impl.doPay(context, payInfo, callback);
    }

    /**
     * 获取用户信息<br>
     *
     * @param context  a Context, 不可为应用的ApplicationContext
     * @param callback 获取用户信息的回调接口实现
     */
    public void doGetUserInfo(Context context, ReqUserInfoParam userInfoParam, ApiCallback callback) {
        // The context argument is not used; only the params and callback go to the service.
        impl.sendRequest(7011, userInfoParam, callback);
    }

    /**
     * 获取用户sso和与服务器对接的token
     *
     * @param context  a Context, 不可为应用的ApplicationContext
     * @param callback 获取用户sso和与服务器对接的token回调接口实现
     */
    public void doGetTokenAndSsoid(Context context, ApiCallback callback) {
        // The context argument is not used here.
        impl.requestTokenAndSsoid(callback);
    }

    /**
     * 上报数据
     *
     * @param reportParam 上报参数
     */
    public void doReportData(ReportParam reportParam) {
        // Fire and forget: reportData sends no callback, so the caller learns nothing of the
        // outcome.
        impl.reportData(reportParam);
    }

    /**
     * 上报用户游戏信息
     *
     * @param reportUserGameInfoParam
     * @param callback
     */
    public void doReportUserGameInfoData(Context context, ReportUserGameInfoParam reportUserGameInfoParam, ApiCallback callback) {
        // The context argument is not used; this goes through the same request path as user info
        // with another code.
        impl.sendRequest(7014, reportUserGameInfoParam, callback);
    }
}
