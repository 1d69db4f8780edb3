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
import com.nearme.plugin.framework.LogUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Facade over the base class: each public operation maps to a numeric API type and is sent either
 * as a plain request or by starting a plugin activity.
 */
public final class GCInternalImpl extends a {
    WeakReference<Activity> activityRef;

    GCInternalImpl(Context context, GameCenterSettings gameCenterSettings) {
        super(context, gameCenterSettings);
    }

    GCInternalImpl(Context context, String appKey) {
        super(context, buildSettings(context, appKey));
    }

    /**
     * Reads settings from the manifest meta-data. A blank or missing "app_key" always throws,
     * including when the package lookup itself fails, because pureAppKey stays null on that path.
     */
    private static GameCenterSettings buildSettings(Context context, String appKey) {
        boolean debug;
        boolean offlineGame;
        boolean screenPort;
        String pkg = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        String pureAppKey = null;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            debug = appInfo.metaData.getBoolean("debug_mode");
            offlineGame = appInfo.metaData.getBoolean("is_offline_game");
            try {
                Intent intent = pm.getLaunchIntentForPackage(pkg);
                ComponentName comp = intent.getComponent();
                ActivityInfo activityInfo = pm.getActivityInfo(comp, 0);
                // Orientation values 1 and 7 are portrait and sensorPortrait; every other declared
                // orientation is treated as landscape.
                screenPort = activityInfo.screenOrientation == 1 || activityInfo.screenOrientation == 7;
            } catch (Exception e) {
                // No launch intent or no resolvable launcher activity makes this fall back to the
                // explicit meta-data flag.
                screenPort = appInfo.metaData.getBoolean("is_orientation_portrait");
            }
            pureAppKey = appInfo.metaData.getString("app_key");
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
            // Reached only on NameNotFoundException, and the empty-key check below then throws
            // anyway, so these defaults never reach a settings object.
            debug = true;
            offlineGame = true;
            screenPort = true;
        }
        if (TextUtils.isEmpty(pureAppKey)) {
            throw new RuntimeException("请参照最新sdk接入文档，正确配置AndroidManifest.xml中相关meta-data参数！");
        }
        GameCenterSettings settings = new GameCenterSettings(offlineGame, pureAppKey, appKey, debug, screenPort);
        settings.pkgName = pkg;
        // Version data is optional; on failure versionCode and versionName keep their defaults and
        // settings are still returned.
        try {
            PackageInfo pinfo = pm.getPackageInfo(settings.pkgName, 0);
            settings.versionCode = pinfo.versionCode;
            settings.versionName = pinfo.versionName;
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        return settings;
    }

    /**
     * Only the first activity seen is kept; later resumes still send the request but never replace
     * the reference.
     */
    final void onResume(Activity activity) {
        if (activityRef == null) {
            activityRef = new WeakReference<>(activity);
        }
        doApiRequest(7016);
    }

    final void onPause() {
        doApiRequest(7017);
    }

    final void onExit(Activity activity, final GameExitCallback exitCallback) {
        doStartPluginActivity(activity, 7015, new ApiCallback() {
            @Override
            public final void onSuccess(String result) {
                // Resources are released before handing control to the game, so the SDK must not
                // be used after a successful exit.
                GCInternalImpl.this.destory();
                if (exitCallback != null) {
                    exitCallback.exitGame();
                } else {
                    // With no callback the SDK ends the process itself.
                    AppUtil.exitGameProcess(activity);
                }
            }

            @Override
            public final void onFailure(String result, int statusCode) {
            }
        });
    }

    final void doLogin(Context context, final ApiCallback callback) {
        doStartPluginActivity(context, 7003, new ApiCallback() {
            @Override
            public final void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public final void onFailure(String errMsg, int resultCode) {
                if (callback != null) {
                    callback.onFailure(errMsg, resultCode);
                }
            }
        });
    }

    final void doSinglePayRequest(Context context, PayInfo payInfo, SinglePayCallback singlePayCallback) {
        // Single-player and online payment paths are mutually exclusive; calling the wrong one is
        // a programming error, so it throws instead of failing through the callback.
        if (!this.mGameCenterSettings.isSingleGame) {
            throw new RuntimeException("网游支付请调用doPay接口!");
        }
        try {
            NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            // With no usable network the payment is handed to the game's carrier billing, and only
            // a report is sent.
            if (netInfo == null || !netInfo.isAvailable()) {
                if (singlePayCallback != null) {
                    singlePayCallback.onCallCarrierPay(payInfo, false);
                }
                doApiRequest(7013, new ReportParam("pay", payInfo.getOrder(), 0, "amount:" + payInfo.getAmount() + " type:" + "offlineGame carrier pay."), (ApiCallback) null);
                return;
            }
            startPay(context, payInfo, singlePayCallback, true);
        } catch (Exception e) {
            if (LogUtils.sDebug) {
                e.printStackTrace();
            }
        }
    }

    final void doPayRequest(Context context, PayInfo payInfo, ApiCallback callback) {
        if (this.mGameCenterSettings.isSingleGame) {
            throw new RuntimeException("单机支付请调用doSinglePay接口!");
        }
        startPay(context, payInfo, callback, false);
    }

    /**
     * The report is queued right after the pay request rather than after its result, so it records
     * an attempt, not a completed payment.
     */
    private void startPay(final Context context, final PayInfo payInfo, final ApiCallback callback, final boolean offlineGame) {
        doApiRequest(7008, payInfo, new ApiCallback() {
            @Override
            public final void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public final void onFailure(String result, int statusCode) {
                if (callback != null) {
                    callback.onFailure(result, statusCode);
                }
            }
        });
        String typeStr = offlineGame ? "offlineGame" : "onlineGame";
        doApiRequest(7013, new ReportParam("pay", payInfo.getOrder(), 0, "amount:" + payInfo.getAmount() + " " + "type:" + (typeStr + " pay.") + " " + "typeExt:" + payInfo.getType() + " " + "CpOrder:" + payInfo.getOrder()), (ApiCallback) null);
    }

    final void doGetUserInfo(ReqUserInfoParam reqUserInfoParam, ApiCallback apiCallback) {
        doApiRequest(7011, reqUserInfoParam, apiCallback);
    }

    final void doGetTokenAndSsoid(ApiCallback callback) {
        doApiRequest(7012, callback);
    }

    final void doGetVerifiedInfo(ApiCallback callback) {
        doApiRequest(7018, callback);
    }

    final void doReqVerifiy(ApiCallback callback) {
        doApiRequest(7019, callback);
    }

    final void doReportData(ReportParam reportParam) {
        doApiRequest(7013, reportParam);
    }

    final void doReportUserGameInfoData(ReportUserGameInfoParam reportUserGameInfoParam, ApiCallback apiCallback) {
        doApiRequest(7014, reportUserGameInfoParam, apiCallback);
    }

    final void launchGameCenter(Context context) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.nearme.gamecenter");
            if (intent != null) {
                if (!(context instanceof Activity)) {
                    // FLAG_ACTIVITY_NEW_TASK is needed when starting an activity from a
                    // non-activity context.
                    intent.addFlags(268435456);
                }
                context.startActivity(intent);
                // The report goes out only after startActivity returns without throwing, and
                // nothing happens when the game center is not installed.
                doApiRequest(7013, new ReportParam("100163", "6301", 0, context.getPackageName()), (ApiCallback) null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only login and exit run as plugin activities; other API types return null.
     */
    @Override
    protected final String getTargetComponent(int apiType) {
        switch (apiType) {
            case 7003:
                Intent intent = new Intent("com.oneplus.account.action.login");
                // The OnePlus login screen is chosen only when the brand matches and that device
                // can resolve the login action.
                if (!Build.BRAND.equalsIgnoreCase("ONEPLUS") || null == intent.resolveActivity(this.mContext.getPackageManager())) {
                    return "LoginActivity";
                }
                return "OnePlusLoginActivity";
            case 7015:
                return "GameExitGuiderActivity";
            default:
                return null;
        }
    }

    static boolean startFromGameCenter(Context context) {
        LogUtils.log("GCInternalImpl", "startFromGameCenter call.");
        boolean from = false;
        try {
            from = y.a();
            LogUtils.log("GCInternalImpl", "startFromGameCenter hook result = " + from);
            if (!from) {
                ActivityManager am = (ActivityManager) context.getSystemService("activity");
                List<?> list = null;
                // Before API 21 the recent task list is used. From 21 on, the running process list
                // is read instead, matched by process name.
                if (Build.VERSION.SDK_INT < 21) {
                    list = am.getRunningTasks(5);
                } else {
                    list = am.getRunningAppProcesses();
                }
                if (list != null) {
                    String pkg = context.getPackageName();
                    boolean found = false;
                    // The first entry after this app's own entries decides whether the game center launched it.
                    for (int i = 0; i < list.size(); i++) {
                        Object taskInfo = list.get(i);
                        String topName = null;
                        if (taskInfo != null) {
                            if (taskInfo instanceof ActivityManager.RunningTaskInfo) {
                                ComponentName comp = ((ActivityManager.RunningTaskInfo) taskInfo).baseActivity;
                                if (comp != null) {
                                    topName = comp.getPackageName();
                                }
                            } else {
                                topName = ((ActivityManager.RunningAppProcessInfo) taskInfo).processName;
                            }
                        }
                        String topName2 = topName;
                        if (TextUtils.isEmpty(topName2)) {
                            topName2 = "";
                        }
                        // startsWith also matches this app's sub-processes such as "pkg:remote".
                        // Entries before the first match are ignored.
                        if (topName2.startsWith(pkg)) {
                            found = true;
                        } else if (found) {
                            // Only the first foreign entry after this app's entries is checked;
                            // the scan stops there whatever it holds.
                            if (topName2.startsWith("com.nearme.gamecenter")) {
                                from = true;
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
        LogUtils.log("GCInternalImpl", "startFromGameCenter result = " + from);
        return from;
    }
}
