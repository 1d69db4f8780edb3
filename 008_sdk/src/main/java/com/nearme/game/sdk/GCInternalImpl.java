package com.nearme.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.AppUtil;
import com.nearme.game.sdk.common.hook.LaunchHelper;
import com.nearme.plugin.framework.LogUtils;

import java.util.List;

/**
 * Bridges the public GameCenterSDK calls to plugin activities and API requests by numeric type
 * code. The request codes used here are passed through as they stand and are not interpreted.
 */
public final class GCInternalImpl extends GameCenterInternal {

    /**
     * This is static and is overwritten by createSettings, so startFromGameCenter reads whatever
     * the most recent manifest parse left here. It stays true if parsing never ran or failed
     * before reaching the flag.
     */
    private static boolean isOfflineGame = true;

    GCInternalImpl(Context context, GameCenterSettings settings) {
        super(context, settings);
    }

    GCInternalImpl(Context context, String appKey) {
        // The appKey from the caller becomes the third settings argument, while the manifest
        // "app_key" becomes the second.
        super(context, createSettings(context, appKey));
    }

    /*
     * 读取AndroidManifest.xml中的meta-data生成GameCenterSettings
     */
    private static GameCenterSettings createSettings(Context context, String appKey) {
        // These defaults survive only if reading the package fails. In that case appKey2 stays
        // null and the method throws anyway.
        boolean debugMode = true;
        boolean isOrientationPortrait_1 = true;
        int screenMode = 0;
        //获取包名
        String packageName = context.getPackageName();
        //AndroidManifest中标签Application包含的数据
        Bundle metaData;
        String appKey2 = null;

        PackageManager packageManager = context.getPackageManager();
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager
                    .GET_META_DATA);
            metaData = applicationInfo.metaData;
            // Bundle.getBoolean and getInt return false or 0 for missing keys. If the manifest has
            // no meta-data at all, metaData is null and this line throws a NullPointerException,
            // which the NameNotFoundException catch below does not handle.
            debugMode = metaData.getBoolean("debug_mode");
            // isOfflineGame获取isOfflineGame（false为网游，true为单机）的值
            isOfflineGame = metaData.getBoolean("is_offline_game");
            screenMode = metaData.getInt("game_mode");
            try {
                // If there is no launcher intent, or it has no component, the fallback below reads
                // the "is_orientation_portrait" meta-data instead.
                Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                ComponentName componentName = intent.getComponent();
                ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, 0);
                final int screenOrientation = activityInfo.screenOrientation;
                // 启动Activity的屏幕方向为竖屏(1/7)时视为竖屏游戏
                isOrientationPortrait_1 =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == screenOrientation || ActivityInfo
                                .SCREEN_ORIENTATION_REVERSE_PORTRAIT == screenOrientation;
            } catch (Exception e3) {
                //获取游戏横竖屏状态
                isOrientationPortrait_1 = metaData.getBoolean("is_orientation_portrait");
            }
            // 获取app_key
            appKey2 = metaData.getString("app_key");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing or empty "app_key" meta-data is fatal, even though an appKey argument was
        // passed in.
        if (TextUtils.isEmpty(appKey2)) {
            throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
        } else {
            GameCenterSettings settings = new GameCenterSettings(isOfflineGame, appKey2, appKey,
                    debugMode, isOrientationPortrait_1, screenMode);
            //获取包名
            settings.pkgName = packageName;
            try {
                // The version fields stay at their defaults if this lookup fails. The settings are
                // still returned.
                final PackageInfo packageInfo = packageManager.getPackageInfo(settings.pkgName, 0);
                settings.versionCode = packageInfo.versionCode;
                settings.versionName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return settings;
        }
    }

    @Override
    protected final String getTargetComponent(int pType) {
        String retVal = null;
        switch (pType) {
            case 7003:
                Intent intent = new Intent("com.oneplus.account.action.login");
                // The OnePlus login screen is chosen only when the brand matches and an activity
                // actually handles the OnePlus login action.
                if (Build.BRAND.equalsIgnoreCase("ONEPLUS")
                        && null != intent.resolveActivity(mContext.getPackageManager())) {
                    retVal = "OnePlusLoginActivity";
                } else {
                    retVal = "LoginActivity";
                }
                break;
            case 7015:
                retVal = "GameExitGuiderActivity";
                break;
        }
        return retVal;
    }

    /**
     * Only a successful exit guide tears the SDK down. Without a callback, the game process is
     * ended directly. Failure is ignored, so the game keeps running.
     */
    final void onExit(final Activity activity, final GameExitCallback callback) {
        doStartPluginActivity(activity, 7015, new ApiCallback() {
            @Override
            public void onSuccess(String s) {
                destory();
                if (callback != null) {
                    callback.exitGame();
                } else {
                    AppUtil.exitGameProcess(activity);
                }
            }

            @Override
            public void onFailure(String s, int code) {

            }
        });
    }

    final void onAppExit(GameExitCallback pAppExitCallback) {
        mAppExitCallback = pAppExitCallback;

    }

    /**
     * callback must not be null, because both paths call it without a check.
     */
    final void doLogin(Context context, final ApiCallback callback) {
        doStartPluginActivity(context, 7003,
                new ApiCallback() {

                    @Override
                    public void onSuccess(String resultMsg) {
                        callback.onSuccess(resultMsg);
                        // The follow-up requests run only while the game's home activity is still
                        // alive. The check is repeated on the UI thread because the activity may
                        // finish before the Runnable runs.
                        if (gameHomeAct != null) {
                            final Activity act = gameHomeAct.get();
                            if (act != null && !act.isFinishing()) {
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != gameHomeAct) {
                                            Activity act = gameHomeAct.get();
                                            if (act != null && !act.isFinishing()) {
                                                doApiRequest(7009);
                                                doApiRequest(7010);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(String resultMsg, int resultCode) {
                        callback.onFailure(resultMsg, resultCode);
                    }
                });
    }

    /**
     * This path is only for single-player games. Online games must use doPayRequest, and calling
     * the wrong one throws.
     */
    final void doSinglePayRequest(Context context, PayInfo pPayInfo, SinglePayCallback callback) {
        if (mGameCenterSettings.isSingleGame) {
            try {
                //初始化获取和提示网络状态
                ConnectivityManager connect = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkinfo = connect.getActiveNetworkInfo();
                // With no usable network, payment falls back to carrier pay. The pay request is
                // skipped, but the report still records it.
                if (networkinfo == null || !networkinfo.isAvailable()) {
                    if (callback != null) {
                        callback.onCallCarrierPay(pPayInfo, false);
                    }
                    doApiRequest(7013,
                            new ReportParam("pay", pPayInfo.getOrder(), 0, "amount:" + pPayInfo.getAmount() + " type:" + "offlineGame carrier pay."),
                            null);
                } else {
                    //联网支付
                    requestPay(context, pPayInfo, callback, true);
                }
            } catch (Exception e) {
                // Any exception, including from a null ConnectivityManager or a null pPayInfo, is
                // swallowed here and no callback is invoked.
                if (LogUtils.sDebug) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new RuntimeException("网游支付请调用doPay接口!");
        }
    }

    final void doPayRequest(Context context, PayInfo pPayInfo, ApiCallback callback) {
        if (mGameCenterSettings.isSingleGame) {
            throw new RuntimeException("单机支付请调用doSinglePay接口!");
        } else {
            //网游支付
            requestPay(context, pPayInfo, callback, false);
        }
    }

    /**
     * isOffline is true only for single-player games. Their success goes to sendPay, while online
     * games get the result string directly.
     */
    private void requestPay(final Context context, final PayInfo pPayInfo, final ApiCallback
            callback, final boolean isOffline) {
        doApiRequest(7008, pPayInfo, new ApiCallback() {
            @Override
            public void onSuccess(String s) {
                if (isOffline) {
                    sendPay(context, pPayInfo, callback);
                } else {
                    //网游支付结果回调
                    if (callback != null) {
                        callback.onSuccess(s);
                    }
                }
            }

            @Override
            public void onFailure(String s, int code) {
                //若SDK请求支付时发生异常，通知CP调用失败，并回传错误码及原因
                if (callback != null) {
                    callback.onFailure(s, code);
                }
            }
        });
        //支付上报埋点
        String type = isOffline ? "offlineGame" : "onlineGame";
        type += " pay.";
        StringBuilder sb = new StringBuilder();
        sb.append("amount:").append(pPayInfo.getAmount()).append(" ");
        sb.append("type:").append(type).append(" ");
        sb.append("typeExt:").append(pPayInfo.getType()).append(" ").append("CpOrder:").append
                (pPayInfo.getOrder());
        doApiRequest(7013,
                new ReportParam("pay", pPayInfo.getOrder(), 0, sb.toString()), null);
    }

    final void doGetUserInfo(ReqUserInfoParam pReqParam, ApiCallback callback) {
        doApiRequest(7011, pReqParam, callback);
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

    final void doReqVerifiy(ApiCallback callback) {

    }

    final void doReportData(ReportParam pReportParam) {
        doApiRequest(7013, pReportParam);
    }

    final void doReportUserGameInfoData(ReportUserGameInfoParam pParam, ApiCallback callback) {
        doApiRequest(7022, pParam, callback);
    }

    final void doGetVIPGrade(ApiCallback callback) {
        doApiRequest(7020, callback);
    }

    /**
     * This does nothing if the game center package is not installed. Exceptions are only printed.
     */
    final void launchGameCenter(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.nearme.gamecenter");
            if (intent != null) {
                if (!(context instanceof Activity)) {
                    // Starting an activity from a non-Activity context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                //拉起游戏中心埋点
                doApiRequest(7013,
                        new ReportParam("100163",
                                "6301",
                                0, context.getPackageName()),
                        null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This can only be true for a launch from the game center. It returns false on any exception.
     */
    static boolean startFromGameCenter(Context context, Intent intent) {
        LogUtils.log("GCInternalImpl", "startFromGameCenter call.");
        boolean result = false;
        try {
            if (isOfflineGame) {
                // first delivered from hook at offline game.
                result = LaunchHelper.startFromOgc();
            } else {
                // first delivered from activity at online game.
                result = intent.getBooleanExtra("key_launch_from_ogc", false);
            }
            LogUtils.log("GCInternalImpl", "startFromGameCenter hook result = " + result);

            // Fallback: scan the running tasks, or processes from Lollipop on, for the first entry
            // after this game's own entries.
            if (!result) {
                ActivityManager mActivityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                List taskList = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Only the top 5 tasks are examined before Lollipop.
                    taskList = mActivityManager.getRunningTasks(5);
                } else {
                    taskList = mActivityManager.getRunningAppProcesses();
                }
                if (taskList != null) {
                    final String pkgName = context.getPackageName();
                    boolean isOnTop = false;
                    for (int i = 0; i < taskList.size(); i++) {
                        Object topProcess = taskList.get(i);
                        String topProcessPkg = null;
                        if (topProcess != null) {
                            if (topProcess instanceof ActivityManager.RunningTaskInfo) {
                                if (((ActivityManager.RunningTaskInfo) topProcess).baseActivity
                                        != null) {
                                    topProcessPkg = ((ActivityManager.RunningTaskInfo) topProcess)
                                            .baseActivity
                                            .getPackageName();
                                }
                            } else {
                                // On Lollipop and later, only process names are compared. Prefix
                                // matching also counts this game's ":sub" processes as its own.
                                topProcessPkg = ((ActivityManager.RunningAppProcessInfo)
                                        topProcess).processName;
                            }
                        }
                        if (TextUtils.isEmpty(topProcessPkg)) {
                            topProcessPkg = "";
                        }
                        if (topProcessPkg.startsWith(pkgName)) {
                            isOnTop = true;
                            continue;
                        } else if (isOnTop) {
                            // the first entry after this game's entries decides the result
                            if (topProcessPkg.startsWith
                                    ("com.nearme.gamecenter")) {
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

}
