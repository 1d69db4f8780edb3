/*
 * Concrete game center held as one instance per process. It records the resumed activity and maps
 * request codes to activity names for startComponent. Payment takes one of two paths: single-game
 * pay checks platform support and falls back to the game's carrier handler, while network-game pay
 * goes straight to the service. Each payment sends 7008 with PayInfo, whose PayRegisterCallback
 * waits for the result broadcast, followed by a 7013 report.
 */
package com.nearme.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.platform.opensdk.pay.PayRequest;
import com.nearme.platform.opensdk.pay.PayTask;
import com.nearme.plugin.framework.LogUtils;

import java.lang.ref.WeakReference;

public final class GameCenterImpl extends GameCenterBase {
    private static GameCenterImpl instance;
    WeakReference<Activity> activityRef;

    private GameCenterImpl(Context context, GameCenterSettings param) {
        super(context, param);
    }

    /**
     * The first call's settings and context build the instance; arguments to later calls are
     * ignored.
     */
    public static synchronized GameCenterImpl getInstance(GameCenterSettings param, Context ctx) {
        if (null == instance) {
            synchronized (GameCenterImpl.class) {
                if (null == instance) {
                    instance = new GameCenterImpl(ctx, param);
                }
            }
        }
        return instance;
    }

    final void onResume(Activity activity) {
        // Held weakly so the activity can still be collected; LoginCallback reads it to check that
        // the screen is still open.
        activityRef = new WeakReference<Activity>(activity);
        requestWithCode(7016);
    }

    /**
     * 单机支付接口，调用该接口会首先判断是否支持平台支付，支持：则调用平台单机支付，否则调用运营商支付方式
     */
    final void doSinglePay(Context context, int requestCode, PayInfo payInfo, SinglePayCallback singlePayCallback) {
        if (!settings.isSingleGame) {
            throw new IllegalStateException("\u7f51\u6e38\u652f\u4ed8\u8bf7\u8c03\u7528doPay\u63a5\u53e3!");
        }

        boolean iSupportSinglePay = false;
        try {
            PayRequest payRequest = new PayRequest();
            payRequest.mPackageName = context.getPackageName();
            payRequest.mIsSinglePay = true;
            // Any exception from the support check counts as no support and sends the payment down
            // the carrier path.
            iSupportSinglePay = new PayTask(context, payRequest, 1002).iSupportSinglePay();
        } catch (Exception e) {
            LogUtils.log("GCInternalImpl", "supportSinglePay error : " + e.getMessage());
        }

        if (iSupportSinglePay) {
            startPay(context, payInfo, singlePayCallback, true);
        } else {
            //回调给运营商
            if (singlePayCallback != null) {
                // The carrier path hands payInfo back to the game and sends no 7008 request.
                singlePayCallback.onCallCarrierPay(payInfo);
            }

            //上报数据
            sendRequest(7013, new ReportParam("pay", payInfo.getOrder(),
                    0, String.format("amount:%s type:%s carrier pay.", payInfo.getAmount(), "offlineGame")), null);
        }
    }

    final void doPay(Context context, PayInfo payInfo, ApiCallback payCallback) {
        if (settings.isSingleGame) {
            throw new IllegalStateException("\u5355\u673a\u652f\u4ed8\u8bf7\u8c03\u7528doSinglePay\u63a5\u53e3!");
        }

        startPay(context, payInfo, payCallback, false);
    }

    private void startPay(Context context, PayInfo payInfo, ApiCallback payCallback, boolean offlineChannel) {
        // Pay and report go out as two separate requests; the report does not wait for the payment
        // result.
        sendRequest(7008, payInfo, new PayRegisterCallback(context, payCallback));

        String payType = offlineChannel ? "offlineGame" : "onlineGame";
        //上报数据
        sendRequest(7013, new ReportParam("pay", payInfo.getOrder(),
                0, String.format("amount:%s type:%s pay.", payInfo.getAmount(), payType)), null);
    }

    @Override
    protected final String getActivityClassName(int requestCode) {
        String className = null;
        // Only 7015 and 7003 map to a name; any other code returns null.
        switch (requestCode) {
            case 7015:
                className = "GameExitGuiderActivity";
                break;
            case 7003:
                Intent intent = new Intent("com.oneplus.account.action.login");
                String brand = Build.BRAND;
                // The brand-specific login screen is chosen only when the brand matches and some
                // activity answers the login action intent; otherwise LoginActivity is used.
                if (brand.equalsIgnoreCase("ONEPLUS")
                        && null != intent.resolveActivity(appContext.getPackageManager())) {
                    className = "OnePlusLoginActivity";
                } else {
                    className = "LoginActivity";
                }
                break;
            default:
        }
        return className;
    }

}
