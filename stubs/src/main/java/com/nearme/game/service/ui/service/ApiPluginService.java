/*
 * Stand-in for the game service plugin's API service (outside code, not part of the SDK). The SDK
 * installs the plugin APK from its assets and loads this class through its plugin framework; it
 * is a plain stand-in for a sign-in and billing service, not a rebuild of it. It answers the SDK's
 * Messenger protocol: a Bundle with the ApiRequest under "requst" comes in, a Bundle with the
 * ApiResult under "result" goes back to replyTo, carrying the request's seq and code; 1001 is
 * success. Each answer is computed from the request's decoded params. It takes no payment: a pay
 * order is accepted (its id comes back), then the "nearme.pay.response" broadcast for it says
 * unpaid once the pay window has passed; a renew order is answered unpaid and no agreement is
 * signed, unless a test has put it into PAID; a single game is told to use carrier pay. The
 * children monitor's data (10000) is written into the game's monitor folder, where the SDK's
 * OutPutFileService exports it from.
 */
package com.nearme.game.service.ui.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.nearme.game.sdk.common.model.ApiRequest;
import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.sdk.common.model.biz.GRParams;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.common.util.IOUtil;
import com.nearme.plugin.framework.service.IPluginService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;

public class ApiPluginService implements IPluginService {

    public static final int SUCCESS = 1001;
    public static final int FAILED = 1010;
    public static final int EXIT_GAME = 2001;
    public static final int CARRIER_PAY = 10501050;
    /** How long an order waits for a payment before it is reported unpaid. */
    public static final long PAY_WINDOW_MS = 5000;

    /** The signed-in stand-in account; the login activities set it. */
    public static String sToken;
    public static String sSsoid;
    public static int sAge = 18;

    /** Requests received, in order, as "code:params". */
    public static final List<String> REQUESTS = new ArrayList<>();

    private static GameCenterSettings sSettings;
    private static Messenger sClient;
    private static Context sProxy;
    private static final Set<String> ORDERS = new HashSet<>();
    private static final Set<String> AGREEMENTS = new HashSet<>();
    /** Orders counted as paid. Only a test's own call fills it; the stand-in never does. */
    public static final Set<String> PAID = new HashSet<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (!(msg.obj instanceof Bundle)) {
                return;
            }
            ApiRequest request = (ApiRequest) ((Bundle) msg.obj).getSerializable("requst");
            Object param = null == request.params ? null : IOUtil.ByteArrToObject(request.params);
            REQUESTS.add(request.requestCode + ":" + describe(param));
            ApiResult result = answer(request.requestCode, param);
            result.requestCode = request.requestCode;
            result.seq = request.seq;
            if (null != msg.replyTo) {
                sClient = msg.replyTo;
                reply(msg.replyTo, result);
            }
        }
    });

    /** Sends the result back through the client's Messenger, as the plugin activities do too. */
    public static void reply(Messenger client, ApiResult result) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("result", result);
        Message message = Message.obtain();
        message.obj = bundle;
        try {
            client.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static ApiResult result(int code, String msg) {
        ApiResult result = new ApiResult();
        result.resultCode = code;
        result.resultMsg = msg;
        return result;
    }

    /** The server asks the game to exit: a 2001 result pushed to the last client. */
    public static void requestGameExit() {
        reply(sClient, result(EXIT_GAME, "exit game"));
    }

    private static ApiResult answer(int code, Object param) {
        switch (code) {
            case 7001:
                GameCenterSettings settings = (GameCenterSettings) param;
                if (null == settings || TextUtils.isEmpty(settings.app_key)) {
                    return result(FAILED, "app_key missing");
                }
                sSettings = settings;
                return result(SUCCESS, "init " + settings.pkgName);
            case 7011:
                Parcel parcel = Parcel.obtain();
                ((ReqUserInfoParam) param).writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                boolean own = TextUtils.equals(sToken, parcel.readString()) && TextUtils.equals(sSsoid, parcel.readString());
                parcel.recycle();
                return own ? result(SUCCESS, "{\"ssoid\":\"" + sSsoid + "\",\"nickName\":\"player-" + sSsoid + "\"}")
                        : result(FAILED, "token invalid");
            case 7012:
                return null == sToken ? result(FAILED, "not login")
                        : result(SUCCESS, "{\"token\":\"" + sToken + "\",\"ssoid\":\"" + sSsoid + "\"}");
            case 7018:
                return null == sToken ? result(FAILED, "not login")
                        : result(SUCCESS, "{\"isAdult\":" + (sAge >= 18) + ",\"age\":" + sAge + "}");
            case 7020:
            case 7036:
                return null == sToken ? result(FAILED, "not login") : result(SUCCESS, "0");
            case 7021:
                return result(SUCCESS, "https://forum.example/" + sSettings.pkgName);
            case 7024:
                return result(SUCCESS, Locale.getDefault().getCountry());
            case 7037:
                return result(SUCCESS, String.valueOf(sSettings.versionCode));
            case 100088:
                sAge = (Integer) param;
                return result(SUCCESS, "age " + sAge);
            case 7008:
                PayInfo pay = (PayInfo) param;
                ORDERS.add(pay.getOrder());
                if (sSettings.isSingleGame) {
                    return result(CARRIER_PAY, "carrier pay " + pay.getOrder());
                }
                reportUnpaid(pay.getOrder());
                return result(SUCCESS, pay.getOrder());
            case 7027:
                PayInfo renew = (PayInfo) param;
                ORDERS.add(renew.getOrder());
                if (!PAID.contains(renew.getOrder())) {
                    return result(FAILED, "unpaid");
                }
                AGREEMENTS.add(renew.getOrder());
                return result(SUCCESS, renew.getOrder());
            case 7028:
                return AGREEMENTS.remove(param) ? result(SUCCESS, "cancelled " + param)
                        : result(FAILED, "no agreement " + param);
            case 7032:
                return ORDERS.contains(param)
                        ? result(SUCCESS, "{\"order\":\"" + param + "\",\"paid\":" + PAID.contains(param) + "}")
                        : result(FAILED, "unknown order " + param);
            case 10001:
                File folder = monitorFolder();
                return folder.isDirectory() || folder.mkdirs() ? result(SUCCESS, folder.getPath())
                        : result(FAILED, "no monitor folder " + folder);
            case 10000:
                ReportChildrenMonitorParam data = (ReportChildrenMonitorParam) param;
                File file = new File(monitorFolder(), data.mStartTime.getTime() + ".txt");
                try (Writer writer = new FileWriter(file, true)) {
                    writer.write(data.mSensorInfo + "\n");
                    return result(SUCCESS, file.getPath());
                } catch (IOException e) {
                    return result(FAILED, e.toString());
                }
            default:
                return result(SUCCESS, code + " " + describe(param));
        }
    }

    private static void reportUnpaid(final String order) {
        HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject response = new JSONObject().put("order", order).put("code", FAILED).put("msg", "unpaid");
                    sProxy.sendBroadcast(new Intent("nearme.pay.response").putExtra("response", response.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, PAY_WINDOW_MS);
    }

    /** The folder the SDK's OutPutFileService exports the monitor files from. */
    public static File monitorFolder() {
        return new File("/storage/emulated/0/Android/data/" + sProxy.getPackageName() + "/files/ChildrenDataAcquisition");
    }

    private static String describe(Object param) {
        if (param instanceof ReportParam) {
            ReportParam p = (ReportParam) param;
            return p.mCategory + "/" + p.mName + "/" + p.mCode + "/" + p.mDesc;
        } else if (param instanceof ReportUserGameInfoParam) {
            ReportUserGameInfoParam p = (ReportUserGameInfoParam) param;
            return p.mRoleId + "/" + p.mRoleName + "/" + p.mRoleLevel + "/" + p.mRealmId;
        } else if (param instanceof GRParams) {
            GRParams p = (GRParams) param;
            return p.getMasterPkgName() + "/" + p.getSlavePkgName() + "/" + p.getOrderId();
        } else if (param instanceof PayInfo) {
            return ((PayInfo) param).getOrder() + "/" + ((PayInfo) param).getAmount();
        } else if (param instanceof ReportChildrenMonitorParam) {
            ReportChildrenMonitorParam p = (ReportChildrenMonitorParam) param;
            return p.mSensorMajor + "/" + p.mSensorAcc + "/" + p.mSensorGYRO + "/" + p;
        } else if (param instanceof GameCenterSettings) {
            return ((GameCenterSettings) param).pkgName;
        }
        return String.valueOf(param);
    }

    @Override
    public void init(String pluginName, String apkFilePath, Service proxyService, ClassLoader classLoader,
                     PackageInfo packageInfo, boolean useHostResources, String commActName) {
        sProxy = proxyService;
    }

    @Override
    public void pluginOnCreate() {
    }

    @Override
    public void pluginOnStart(Intent intent, int startId) {
    }

    @Override
    public int pluginOnStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder pluginOnBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean pluginOnUnbind(Intent intent) {
        return false;
    }

    @Override
    public void pluginOnDestroy() {
    }
}
