package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.hook.OgcHook;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.component.PayResultReceiver;
import com.nearme.plugin.framework.LogUtils;

import java.util.List;

/**
 * Client of the game center SDK; every request goes through doApiRequest or doStartPluginActivity
 * from the superclass with a numeric code.
 */
public final class GCInternalImpl extends GameServiceClient {

    /* 单机标识 */
    private static boolean isOfflineGame = true;

    GCInternalImpl(Context context, GameCenterSettings gameCenterSettings) {
        super(context, gameCenterSettings);
    }

    GCInternalImpl(Context context, String appKey) {
        super(context, buildSettings(context, appKey));
    }

    /**
     * 构造配置项
     *
     * @param context 运行上下文
     * @param appKey  平台appkey
     * @return 游戏中心配置项
     */
    private static GameCenterSettings buildSettings(Context context, String appKey) {
        String pkgName = context.getPackageName();
        int appType = 0;
        int gameMode = 0;
        boolean isDebug = true;
        boolean isPortraitScreen = true;
        String manifestAppKey = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName,
                PackageManager.GET_META_DATA);
            // These reads assume a meta-data block is present; if the manifest has none, metaData
            // is null and the NullPointerException escapes, since only NameNotFoundException is
            // caught.
            isDebug = info.metaData.getBoolean("debug_mode");
            isOfflineGame = info.metaData.getBoolean("is_offline_game");
            gameMode = info.metaData.getInt("game_mode");
            appType = info.metaData.getInt("app_type");
            try {
                // Orientation comes from the launch activity when it resolves; any failure,
                // including a missing launch intent, falls back to the is_orientation_portrait
                // meta-data flag.
                ActivityInfo actInfo = pm.getActivityInfo(pm.getLaunchIntentForPackage(pkgName).getComponent(), 0);
                isPortraitScreen = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == actInfo.screenOrientation
                    || ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == actInfo.screenOrientation;
            } catch (Exception e) {
                isPortraitScreen = info.metaData.getBoolean("is_orientation_portrait");
            }
            manifestAppKey = info.metaData.getString("app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An empty or missing app_key is fatal, even when a non-empty appKey argument was passed
        // in.
        if (TextUtils.isEmpty(manifestAppKey)) {
            throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
        }
        GameCenterSettings settings =
            new GameCenterSettings(isOfflineGame, manifestAppKey, appKey, isDebug, isPortraitScreen, gameMode);
        settings.pkgName = pkgName;
        settings.appType = appType;
        // A failure here only leaves versionCode and versionName unset; the settings are still
        // returned.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(settings.pkgName, 0);
            settings.versionCode = packageInfo.versionCode;
            settings.versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * When isConfirmExit is true, exit waits for the confirm screen (code 7015); if that screen
     * reports failure, nothing happens and the game keeps running.
     */
    final void onExit(final Activity activity, final GameExitCallback callback, boolean isConfirmExit) {
        if (isConfirmExit) {//确认退出请求
            doStartPluginActivity(activity, 7015, new ApiCallback() {
                @Override
                public final void onSuccess(String result) {
                    //成功确认退出时，SDK内部释放资源后回调接口告知退出
                    destroyAndExit(activity, callback);
                }

                @Override
                public final void onFailure(String errMsg, int errCode) {

                }
            });
        } else {//可以退出
            destroyAndExit(activity, callback);
        }
    }

    /**
     * Resources are released before the game is told to exit. With no callback the process is
     * ended through the activity; with neither, only destroy runs.
     */
    private void destroyAndExit(Activity activity, GameExitCallback callback) {
        destroy();
        if (null != callback) {
            callback.exitGame();
        } else if (null != activity) {
            AppUtil.exitGameProcess(activity);
        }
    }

    final void onAppExit(GameExitCallback callback) {
        mAppExitCallback = callback;
    }

    /**
     * callback must not be null. On success the caller is told first, then two follow-up requests
     * (7009, 7010) are sent 3000 ms later through the handler.
     */
    final void doLogin(Context context, final ApiCallback callback) {
        doStartPluginActivity(context, 7003, new ApiCallback() {
            @Override
            public final void onSuccess(String result) {
                callback.onSuccess(result);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doApiRequest(7009);
                        doApiRequest(7010);
                    }
                }, 3000);
            }

            @Override
            public final void onFailure(String errMsg, int errCode) {
                callback.onFailure(errMsg, errCode);
            }
        });
    }

    /**
     * 单机支付请求
     */
    final void doSinglePayRequest(Context context, final PayInfo info, final SinglePayCallback callback) {
        // Offline payment is only allowed when the settings mark the game as single-player; online
        // games must use doPayRequest.
        if (!mGameCenterSettings.isSingleGame) {
            throw new RuntimeException("网游支付请调用doPay接口!");
        }
        try {
            boolean mobile3G = false;
            ConnectivityManager cm = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            // The name says 3G, but any available active network counts. With no network the
            // carrier-pay path is taken and a report is sent instead.
            if (nwInfo != null && nwInfo.isAvailable()) {
                mobile3G = true;
            }
            if (mobile3G) {
                doPayInternal(context, info, callback, true);
            } else {
                if (null != callback) {
                    callback.onCallCarrierPay(info, false);
                }
                doApiRequest(7013,
                    new ReportParam("pay", info.getOrder(), 0, "amount:" + info.getAmount() + " " +
                        "type:" + "offlineGame carrier pay."), null);
            }
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 网游支付请求
     */
    final void doPayRequest(Context context, final PayInfo info, final ApiCallback callback) {
        if (mGameCenterSettings.isSingleGame) {
            throw new RuntimeException("单机支付请调用doSinglePay接口!");
        }
        doPayInternal(context, info, callback, false);
    }

    /**
     * Payment goes through request 7008, and a pay report (7013) is sent right away without
     * waiting for the payment result.
     */
    private void doPayInternal(final Context context, final PayInfo info, final ApiCallback callback,
                               final boolean isSingle) {
        doApiRequest(7008, info, new ApiCallback() {
            @Override
            public final void onSuccess(String result) {

                //当游戏依赖的gamecenter版本低于2.10，或 网游支付返回订单号时，走旧支付监听
                if (!TextUtils.isEmpty(result)) {
                    if (Constants.SDK_JAR_VERSION >= 210 && isSingle) {
                        callback.onSuccess(result);
                    } else {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("nearme.pay.response");
                        filter.addAction("nearme.plugin.aciton.notify.cp_sms_pay");
                        context.registerReceiver(new PayResultReceiver(result, callback, this), filter);
                    }
                }
            }

            @Override
            public final void onFailure(String errMsg, int errCode) {
                if (null != callback) {
                    //异常码是10501050且为单机支付回调时，转为运营商支付，否则回调失败
                    if (10501050 == errCode && callback instanceof SinglePayCallback) {
                        ((SinglePayCallback) callback).onCallCarrierPay(info, true);
                    } else {
                        callback.onFailure(errMsg, errCode);
                    }
                }
            }
        });
        String type = "";
        if (isSingle) {
            type += "offlineGame";
        } else {
            type += "onlineGame";
        }
        type += " pay.";
        doApiRequest(7013,
            new ReportParam("pay", info.getOrder(), 0, "amount:" + info.getAmount() + " " + "type:"
                + type + " " + "typeExt:" + info.getType() + " " + "CpOrder:" + info.getOrder()), null);
    }

    final void doGetUserInfo(ReqUserInfoParam reqParam, ApiCallback callback) {
        doApiRequest(7011, reqParam, callback);
    }

    final void doGetTokenAndSsoid(ApiCallback callback) {
        doApiRequest(7012, callback);
    }

    final void doGetVerifiedInfo(ApiCallback callback) {
        doApiRequest(7018, callback);
    }

    final void doGetForumUrl(ApiCallback callback) {
        doApiRequest(7021, callback);
    }

    final void doReportData(ReportParam params) {
        doApiRequest(7013, params);
    }

    final void doReportUserGameInfoData(ReportUserGameInfoParam params, ApiCallback apiCallback) {
        doApiRequest(7022, params, apiCallback);
    }

    final void doGetVIPGrade(ApiCallback callback) {
        doApiRequest(7020, callback);
    }

    /**
     * Does nothing when the game center package has no launch intent. The report is sent only
     * after a successful start.
     */
    final void launchGameCenter(Context context) {
        //启动界面打点
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.nearme.gamecenter");
            if (null != intent) {
                // Starting an activity from a context that is not an Activity requires a new task.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                doApiRequest(7013, new ReportParam("100163", "6301", 0, context
                    .getPackageName()), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void doJumpGCPrivilegePage(ApiCallback callback) {
        doApiRequest(7023, callback);
    }

    @Override
    protected final String getTargetComponent(int code) {
        String targetComp = null;
        switch (code) {
        case 7015:
            targetComp = "GameExitGuiderActivity";
            break;
        case 7003:
            Intent testComp = new Intent("com.oneplus.account.action.login");
            // The OnePlus login screen is used only when the brand matches and something on the
            // device handles its login action.
            if (Build.BRAND.equalsIgnoreCase("ONEPLUS")
                && null != testComp.resolveActivity(mContext.getPackageManager())) {
                targetComp = "OnePlusLoginActivity";
            } else {
                targetComp = "LoginActivity";
            }
            break;
        default:
            break;
        }
        return targetComp;
    }

    /**
     * 是否由游戏中心启动
     */
    static boolean startFromGameCenter(Context context, Intent intent) {
        LogUtils.log("GCInternalImpl", "startFromGameCenter call.");
        boolean result = false;
        ActivityManager am;
        try {
            // Reads the static flag, so the result depends on whether and how init has run.
            if (isOfflineGame) {
                result = OgcHook.startFromOgc();
            } else {
                result = intent.getBooleanExtra("key_launch_from_ogc", false);
            }
            LogUtils.log("GCInternalImpl", "startFromGameCenter hook result = " + result);
            if (!result) {
                am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<?> procInfos;
                // Before Lollipop the five most recent tasks are checked; later versions return
                // processes instead, so the order in which they are listed matters.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    procInfos = am.getRunningTasks(5);
                } else {
                    procInfos = am.getRunningAppProcesses();
                }
                if (null != procInfos) {
                    String gcPrefix = "com.nearme.gamecenter";
                    String pkgName = context.getPackageName();
                    int size = procInfos.size();
                    String info;
                    boolean self = false;
                    for (int index = 0; index < size; index++) {
                        info = null;
                        if (null != procInfos.get(index)) {
                            if (procInfos.get(index) instanceof ActivityManager.RunningTaskInfo) {
                                ActivityManager.RunningTaskInfo taskInfo = (ActivityManager.RunningTaskInfo) procInfos
                                    .get(index);
                                if (null != taskInfo.baseActivity) {
                                    info = taskInfo.baseActivity.getPackageName();
                                }
                            } else {
                                info = ((ActivityManager.RunningAppProcessInfo) procInfos.get(index)).processName;
                            }
                        }
                        if (TextUtils.isEmpty(info)) {
                            info = "";
                        }
                        // Scans for this package, then looks only at the very next different
                        // entry; true only when that entry starts with the game center prefix.
                        if (info.startsWith(pkgName)) {
                            self = true;
                        } else if (self) {
                            if (info.startsWith(gcPrefix)) {
                                result = true;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
        LogUtils.log("GCInternalImpl", "startFromGameCenter result = " + result);
        return result;
    }

    public final void jumpHome() {
        doApiRequest(100087);
    }

    public final void setEnv() {
        doApiRequest(100086);
    }
}
