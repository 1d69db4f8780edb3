/*
 * Implements the game SDK's internal entry points on top of GCInternal. Settings come from the
 * app's manifest meta-data, and login and exit run plugin activities chosen by getTargetComponent.
 * Nearly every other feature is a fixed request code handed to the inherited doApiRequest. Payment
 * splits into an offline-game path, which checks connectivity and may fall back to carrier
 * billing, and an online-game path, and both send a 7013 report describing the order. The static
 * isSingle flag, set while building settings, is shared with startFromGameCenter, and a
 * DataAcquisitionTool created on demand receives forwarded touch events until unregisterMonitor
 * drops it.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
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
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.childrenmonitor.DataAcquisitionTool;
import com.nearme.game.sdk.common.config.Constants;
import com.nearme.game.sdk.common.hook.ProxyInstrumentationImp;
import com.nearme.game.sdk.common.model.biz.GRParams;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.component.PayResultReceiver;
import com.nearme.plugin.framework.LogUtils;

import java.util.List;

/**
 * 功能描述 : 内部实现类
 */
public final class GCInternalImpl extends GCInternal {

    /**
     * Defaults to true and is overwritten only by buildSettings, so it reflects the manifest only
     * after the appSecret constructor has run; startFromGameCenter reads it to choose its first
     * detection step.
     */
    private static boolean isSingle = true;

    /**
     * Null until startChildrenMonitor succeeds and again after unregisterMonitor; touchMonitor
     * checks it before forwarding.
     */
    private DataAcquisitionTool mDataAcquisitionTool;//未成年相关

    /**
     * Takes ready-made settings and leaves the static isSingle untouched, so startFromGameCenter
     * keeps its current value, the default true unless some instance was built through
     * buildSettings.
     */
    GCInternalImpl(Context context, GameCenterSettings gameCenterSettings) {
        super(context, gameCenterSettings);
    }

    /**
     * 构造方法
     *
     * @param context   上下文
     * @param appSecret app私钥
     */
    GCInternalImpl(Context context, String appSecret) {
        // Settings are built from manifest meta-data before the superclass sees them;
        // buildSettings throws when app_key is missing or empty, so construction fails instead of
        // producing keyless settings.
        super(context, buildSettings(context, appSecret));
    }

    /**
     * 创建SDK设置参数
     *
     * @param context   上下文
     * @param appSecret app私钥
     * @return 设置参数
     */
    private static GameCenterSettings buildSettings(Context context, String appSecret) {
        // 获取参数过程
        String appKey = null;
        boolean debugMode = true;
        boolean isOrientationPort = true;
        int appType = 0;
        int gameType = 0;
        String pkgName = context.getPackageName();
        PackageManager mgr = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = mgr.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            // debug_mode
            Bundle metaDatas = applicationInfo.metaData;
            // Bundle.getBoolean and getInt return false and 0 for absent keys, so a missing
            // debug_mode, is_offline_game, game_mode or app_type becomes false or 0, which also
            // turns isSingle from its default true to false.
            debugMode = metaDatas.getBoolean("debug_mode");
            // is_offline_game
            isSingle = metaDatas.getBoolean("is_offline_game");
            gameType = metaDatas.getInt("game_mode");
            // app_type
            appType = metaDatas.getInt("app_type");
            // is_orientation_portrait
            try {
                // Values 1 and 7 are ActivityInfo's portrait and sensor-portrait constants, so a
                // launcher activity declared with either counts as portrait. If there is no launch
                // intent or the lookup throws, the is_orientation_portrait meta-data is used
                // instead.
                Intent intent = mgr.getLaunchIntentForPackage(pkgName);
                ActivityInfo info = mgr.getActivityInfo(intent.getComponent(), 0);
                isOrientationPort =
                    ((1 == info.screenOrientation) || (7 == info.screenOrientation)) ? true : false;
            } catch (Exception e) {
                isOrientationPort = metaDatas.getBoolean("is_orientation_portrait");
            }
            // app_key
            appKey = metaDatas.getString("app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A null key arrives here either when the package lookup threw NameNotFoundException or
        // when app_key is absent or empty; both stop construction with this exception.
        if (TextUtils.isEmpty(appKey)) {
            throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
        }
        // 创建实例
        GameCenterSettings settings = new GameCenterSettings(isSingle, appKey, appSecret, debugMode,
            isOrientationPort, gameType);
        settings.pkgName = pkgName;
        settings.appType = appType;
        // 应用版本信息
        try {
            // Version info is optional: a failed lookup is only printed, and this method then sets
            // neither versionCode nor versionName.
            PackageInfo packInfo = mgr.getPackageInfo(settings.pkgName, 0);
            settings.versionCode = packInfo.versionCode;
            settings.versionName = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * With needDialog the exit prompt runs as plugin activity 7015, GameExitGuiderActivity per
     * getTargetComponent, and only its success leads to teardown; its failure callback does
     * nothing, so the game keeps running.
     */
    void onExit(final Activity activity, final GameExitCallback callback, boolean needDialog) {
        if (needDialog) {
            /**
             * 弹出退出框
             */
            doStartPluginActivity(activity, 7015, new ApiCallback() {
                @Override
                public void onSuccess(String t) {
                    destroyServiceAndInvokeGameExit(activity, callback);
                }

                @Override
                public void onFailure(String error, int code) {

                }
            });
        } else {
            /**
             * 直接退出
             */
            destroyServiceAndInvokeGameExit(activity, callback);
        }
    }

    /**
     * 销毁service和调用游戏退出回调
     */
    private void destroyServiceAndInvokeGameExit(Context activity, GameExitCallback callback) {
        // Teardown from the superclass runs before either exit route. A caller-supplied callback
        // takes precedence over the SDK's own process exit, and with neither a callback nor a
        // context nothing exits.
        destroy();
        if (null != callback) {
            // cp定义退出方式
            callback.exitGame();
        } else {
            // sdk定义退出方式
            if (activity != null) {
                AppUtil.exitGameProcess(activity);
            }
        }
    }

    void onAppExit(GameExitCallback callback) {
        // Only stores the callback in the inherited mAppExitCallback; nothing in this class
        // invokes it.
        mAppExitCallback = callback;
    }

    void doJumpHome(Context context, final ApiCallback callback) {
    }

    void doLogin(Context context, final ApiCallback callback) {
        // The caller's callback gets the login result first; only on success are requests 7009 and
        // 7010 posted to the inherited handler to run 3000 ms later, while failures are forwarded
        // unchanged.
        doStartPluginActivity(context, 7003, new ApiCallback() {
            @Override
            public void onSuccess(String t) {
                callback.onSuccess(t);
                // 登录成功后延迟发起后续请求。
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doApiRequest(7009);
                        doApiRequest(7010);
                    };
                }, 3000);
            }

            @Override
            public void onFailure(String error, int code) {
                callback.onFailure(error, code);
            }
        });
    }

    void doSinglePayRequest(final Context context, PayInfo param,
        final SinglePayCallback callback) {
        // This guard sits outside the try block, so calling the offline payment entry for an
        // online game throws to the caller instead of being swallowed.
        if (!mGameCenterSettings.isSingleGame) {
            throw new RuntimeException("网游支付请调用doPay接口!");
        }
        try {
            ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            // With an active network the order goes through the shared private doPayRequest with
            // offlineGame true. Without one the caller is told to use carrier billing with false
            // as the second argument, while request failures pass true, and a report such as
            // amount:600 type:offlineGame carrier pay. is sent.
            if (netInfo != null && netInfo.isAvailable()) {
                doPayRequest(context, param, callback, true);
            } else {
                if (null != callback) {
                    // 调用运营商计费
                    callback.onCallCarrierPay(param, false);
                }
                //上报运营商计费
                doApiRequest(
                    7013,
                    new ReportParam("pay", param.getOrder(),
                        0, "amount:" + param.getAmount()
                            + " type:offlineGame carrier pay."), null);
            }
        } catch (Exception e) {
            // Any exception from the network check or from the callbacks ends here; the caller
            // gets no failure callback, and the trace prints only in debug mode.
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
    }

    //续点支付
    void doRenewPayRequest(Context context, final PayInfo param,
        final ApiCallback callback) {
        // An empty success payload is dropped without calling back. A failure with
        // CODE_CALL_CARRIER_PAY becomes onCallCarrierPay(param, true) only when the caller passed
        // a SinglePayCallback; every other failure goes to onFailure.
        doApiRequest(7027, param, new ApiCallback() {
            @Override
            public void onSuccess(String t) {
                if (!TextUtils.isEmpty(t)) {
                    callback.onSuccess(t);
                }
            }

            @Override
            public void onFailure(String error, int code) {
                if (null != callback) {
                    if ((Constants.CODE_CALL_CARRIER_PAY == code)
                        && (callback instanceof SinglePayCallback)) {
                        ((SinglePayCallback) callback).onCallCarrierPay(param, true);
                    } else {
                        callback.onFailure(error, code);
                    }
                }
            }
        });
        //上报续点签约请求
        StringBuilder paramBuilder = new StringBuilder();
        // The report is sent right after the request is issued, without waiting for its outcome,
        // as space-separated key:value pairs ending with the order, for example
        // firstMonthPrice:600 renewPrice:500 ... CpOrder:A1.
        paramBuilder.append("firstMonthPrice:").append(param.getAmount()).append(" ");
        paramBuilder.append("renewPrice:").append(param.getmRenewPrice()).append(" ");
        paramBuilder.append("renewCycle:").append(param.getmRenewCycle()).append(" ");
        paramBuilder.append("withholdProcudtId:").append(param.getmWithholdProcudtId()).append(" ");
        paramBuilder.append("signCallbackUrl:").append(param.getmSignCallbackUrl()).append(" ");
        paramBuilder.append("type:application ");
        paramBuilder.append("typeExt:").append(param.getType()).append(" ");
        paramBuilder.append("CpOrder:").append(param.getOrder());
        doApiRequest(7013, new ReportParam("pay",
            param.getOrder(), 0, paramBuilder.toString()), null);
    }

    //取消续点支付逻辑
    void doCancelRenewRequest(String agreementNumber, ApiCallback callback) {
        doApiRequest(7028, agreementNumber, callback);
    }

    void doPayRequest(final Context context, PayInfo param, final ApiCallback callback) {
        // Mirrors the guard in doSinglePayRequest: online games must use this entry and offline
        // games the other, and both funnel into the private overload.
        if (mGameCenterSettings.isSingleGame) {
            throw new RuntimeException("单机支付请调用doSinglePay接口!");
        }
        doPayRequest(context, param, callback, false);
    }

    private void doPayRequest(final Context context, final PayInfo param,
        final ApiCallback callback, final boolean offlineGame) {
        // A non-empty success goes straight to the caller only for offline games when
        // SDK_JAR_VERSION is at least 210; otherwise the payload, the caller's callback and this
        // wrapper are given to a PayResultReceiver registered for the two pay broadcast actions.
        // Carrier-pay failures are mapped as in doRenewPayRequest.
        doApiRequest(7008, param, new ApiCallback() {

            @Override
            public void onSuccess(String t) {
                if (!TextUtils.isEmpty(t)) {
                    if ((Constants.SDK_JAR_VERSION >= 210) && offlineGame) {
                        callback.onSuccess(t);
                    } else {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("nearme.pay.response");
                        intentFilter.addAction("nearme.plugin.aciton.notify.cp_sms_pay");
                        context.registerReceiver(new PayResultReceiver(t, callback, this),
                            intentFilter);
                    }
                }
            }

            @Override
            public void onFailure(String error, int code) {
                if (null != callback) {
                    if ((Constants.CODE_CALL_CARRIER_PAY == code)
                        && (callback instanceof SinglePayCallback)) {
                        ((SinglePayCallback) callback).onCallCarrierPay(param, true);
                    } else {
                        callback.onFailure(error, code);
                    }
                }
            }
        });
        //上报支付请求
        String type = offlineGame ? "offlineGame" : "onlineGame";
        String desc = type + " pay.";
        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append("amount:").append(param.getAmount()).append(" ");
        paramBuilder.append("type:").append(desc).append(" ");
        paramBuilder.append("typeExt:").append(param.getType()).append(" ");
        paramBuilder.append("CpOrder:").append(param.getOrder());
        doApiRequest(7013, new ReportParam("pay",
            param.getOrder(), 0, paramBuilder.toString()), null);
    }

    /**
     * From here to doGetGameVIPState, each method hands a fixed request code plus its argument, or
     * a GRParams built from its arguments, to doApiRequest; those without a callback parameter
     * pass none.
     */
    void doGetUserInfo(ReqUserInfoParam reqUserInfoParam, ApiCallback callback) {
        doApiRequest(7011, reqUserInfoParam, callback);
    }

    void doGetTokenAndSsoid(ApiCallback callback) {
        doApiRequest(7012, callback);
    }

    void doGetVerifiedInfo(ApiCallback callback) {
        doApiRequest(7018, callback);
    }

    void doReqVerifiy(ApiCallback callback) {
        doApiRequest(7019, callback);
    }

    void doGetRegion(ApiCallback callback) {
        doApiRequest(7024, callback);
    }

    void doChangeCombineMode(Boolean combineMode, ApiCallback callback) {
        doApiRequest(10002, combineMode, callback);
    }

    void doGetForumUrl(ApiCallback callback) {
        doApiRequest(7021, callback);
    }

    /**
     * Sent under 7013, the same code used by every payment and launch report in this class.
     */
    void doReportData(ReportParam param) {
        doApiRequest(7013, param);
    }

    /**
     * 防沉迷相关数据上报
     */
    void doReportChildrenMonitor(ReportChildrenMonitorParam reportChildrenMonitorParam) {
        doApiRequest(7035, reportChildrenMonitorParam);
    }

    /**
     * 防沉迷相关数据写入
     */
    void doWriteChildrenMonitor(ReportChildrenMonitorParam reportChildrenMonitorParam) {
        doApiRequest(10000, reportChildrenMonitorParam);
    }

    void doReportUserGameInfoData(ReportUserGameInfoParam reportPara, ApiCallback callback) {
        doApiRequest(7022, reportPara, callback);
    }

    void doJumpPostsDetail(String postId, ApiCallback callback) {
        doApiRequest(7025, postId, callback);
    }

    /**
     * Unlike doCheckGameRecommendSetup, the package names go through the GRParams constructor, and
     * request 7026 is used instead of 7029.
     */
    void doJumpGameRecommend(String masterPkgName, String slavePkgName, ApiCallback apiCallback) {
        GRParams params = new GRParams(masterPkgName, slavePkgName);
        doApiRequest(7026, params, apiCallback);
    }

    public void jumpHome() {
        doApiRequest(100087);
    }

    public void jumpLeisureSubject() {
        doApiRequest(7031);
    }

    public void checkPayResult(String orderNo, ApiCallback callback) {
        doApiRequest(7032, orderNo, callback);
    }

    public void modifyAge(int age) {
        doApiRequest(100088, age);
    }

    public void doRouter(String url, ApiCallback apiCallback) {
        doApiRequest(7033, url, apiCallback);
    }

    public void jumpHttp(String url, ApiCallback apiCallback) {
        doApiRequest(7034, url, apiCallback);
    }

    void doCheckGameRecommendSetup(String masterPkgName, String slavePkgName, ApiCallback apiCallback) {
        GRParams params = new GRParams();
        params.setMasterPkgName(masterPkgName);
        params.setSlavePkgName(slavePkgName);
        doApiRequest(7029, params, apiCallback);
    }

    void doUploadGameRecommendAward(String orderId, ApiCallback apiCallback) {
        // Only the order id is set; both package names in this GRParams are left unset.
        GRParams params = new GRParams();
        params.setOrderId(orderId);
        doApiRequest(7030, params, apiCallback);
    }

    void getNewestVersionCode(ApiCallback apiCallback) {
        doApiRequest(7037, apiCallback);
    }

    void checkMonitorFile(ApiCallback apiCallback) {
        doApiRequest(10001, apiCallback);
    }

    void doGetVIPGrade(ApiCallback callback) {
        doApiRequest(7020, callback);
    }

    void doGetGameVIPState(ApiCallback callback) {
        doApiRequest(7036, callback);
    }

    void launchGameCenter(Context context) {
        // Nothing happens when the game center package has no launch intent. A non-Activity
        // context needs FLAG_ACTIVITY_NEW_TASK for startActivity, and the report carrying the
        // game's package name is sent only after the start call returned without throwing.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.nearme.gamecenter");
            if (null != intent) {
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                doApiRequest(
                    7013,
                    new ReportParam("100163", "6301",
                        0, context.getPackageName()), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动防沉迷数据采集
     */
    void startChildrenMonitor(Activity activity) {
        try {
            // Any Throwable from creating the tool is swallowed so monitoring problems never reach
            // the game; the field then keeps its previous value.
            mDataAcquisitionTool = new DataAcquisitionTool(activity, this);
        } catch (Throwable th) {
        }
    }

    /**
     * 将触摸事件转发给防沉迷数据采集工具
     */
    void touchMonitor(MotionEvent ev) {
        try {
            // Events are forwarded only while a tool exists, and any Throwable from it is
            // swallowed so the game's touch handling is not interrupted.
            if (mDataAcquisitionTool != null) {
                mDataAcquisitionTool.touchMonitor(ev);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * 释放防沉迷数据采集工具
     */
    public void unregisterMonitor() {
        // Only drops the reference, which turns touchMonitor into a no-op; nothing is explicitly
        // stopped here.
        mDataAcquisitionTool = null;
    }

    void doJumpGCPrivilegePage(ApiCallback callback) {
        doApiRequest(7023, callback);
    }

    /**
     * 方法描述：判断当前游戏是否是通过游戏中心启动
     *
     * @param context
     * @param startIntent
     * @return 是/否通过游戏中心启动
     */
    static boolean startFromGameCenter(Context context, Intent startIntent) {
        LogUtils.log("GCInternalImpl", "startFromGameCenter call.");
        boolean result = false;
        try {
            // 首先，根据参数匹配找到跳转入口
            if (isSingle) {
                result = ProxyInstrumentationImp.isStartFromOgc();
            } else {
                result = startIntent.getBooleanExtra("key_launch_from_ogc", false);
            }
            LogUtils.log("GCInternalImpl", "startFromGameCenter hook result = " + result);
            if (!result) {
                // 在第一步失败情况下，走第2步，根据强匹配游戏和游戏中心在同一进程组的方法，找到跳转入口
                ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

                List<?> tasks = null;
                // Below API 21 the five most recent tasks are scanned; from API 21 getRunningTasks
                // is restricted, so the running process list is used and entries are compared by
                // process name.
                if (Build.VERSION.SDK_INT < 21) {
                    tasks = am.getRunningTasks(5);
                } else {
                    tasks = am.getRunningAppProcesses();
                }

                if (null != tasks) {
                    String gamePkgName = context.getPackageName();
                    boolean findGame = false;
                    // The game center counts only as the entry right after the game's entries. For
                    // example, [game, game:push, game center] gives true because consecutive game
                    // entries are skipped, while [game, other, game center] gives false because
                    // the loop stops at the first non-game entry.
                    for (int i = 0; i < tasks.size(); i++) {
                        String pkgName = getTaskName(tasks.get(i));
                        if (pkgName.startsWith(gamePkgName)) {
                            // 找到游戏Activity
                            findGame = true;
                            continue;
                        }
                        // 检测紧随游戏之后的条目是否为游戏中心
                        if (findGame) {
                            if (pkgName.startsWith("com.nearme.gamecenter")) {
                                result = true;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception here leaves result false, since it is set to true only just before the
            // break.
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }

        }
        LogUtils.log("GCInternalImpl", "startFromGameCenter result = " + result);
        return result;
    }

    /**
     * Normalises both element types to a package or process name and returns an empty string
     * instead of null, so the caller's startsWith checks cannot fail; any element that is not a
     * RunningTaskInfo is cast to RunningAppProcessInfo.
     */
    private static String getTaskName(Object obj) {
        String pkgName = null;
        if (null != obj) {
            if (obj instanceof ActivityManager.RunningTaskInfo) {
                ComponentName componentName = ((ActivityManager.RunningTaskInfo) obj).baseActivity;
                if (null != componentName) {
                    pkgName = componentName.getPackageName();
                }
            } else {
                pkgName = ((ActivityManager.RunningAppProcessInfo) obj).processName;
            }
        }
        if (TextUtils.isEmpty(pkgName)) {
            pkgName = "";
        }
        return pkgName;
    }

    @Override
    protected String getTargetComponent(int requestCode) {
        // Maps a plugin request code to the activity class name to launch; codes other than 7003
        // and 7015 yield null.
        String component = null;

        switch (requestCode) {
            case 7003:
                Intent intent = new Intent("com.oneplus.account.action.login");
                // The alternative login screen is chosen only when the device brand matches this
                // vendor string, ignoring case, and some activity resolves the vendor login
                // action; otherwise LoginActivity is used.
                if (Build.BRAND.equalsIgnoreCase("ONEPLUS")
                    && null != intent.resolveActivity(mContext.getPackageManager())) {
                    component = "OnePlusLoginActivity";
                } else {
                    component = "LoginActivity";
                }
                break;
            case 7015:
                component = "GameExitGuiderActivity";
                break;

            default:
                break;
        }

        return component;
    }
}
