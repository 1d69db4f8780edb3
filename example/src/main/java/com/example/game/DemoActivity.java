package com.example.game;

import android.app.Activity;
import android.view.MotionEvent;

import com.nearme.game.sdk.GameCenterSDK;
import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.common.model.biz.ReportChildrenMonitorParam;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game's activity: each method is one of the SDK's jobs, as a game calls it. Each
 * result is printed and kept in {@link #results}.
 */
public class DemoActivity extends Activity {

    /**
     * Grows by one line per callback. The runner waits on its size to know that a job's results
     * have arrived.
     */
    public final List<String> results = new ArrayList<>();

    private void show(String line) {
        System.out.println(line);
        results.add(line);
    }

    /**
     * Each call makes a new callback, so no two jobs share one instance. Either outcome adds
     * exactly one line.
     */
    private ApiCallback print(final String job) {
        return new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                show(job + ": success " + resultMsg);
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                show(job + ": failure " + resultCode + " " + resultMsg);
            }
        };
    }

    private static GameCenterSDK sdk() {
        return GameCenterSDK.getInstance();
    }

    public void login() {
        sdk().doLogin(this, print("doLogin"));
    }

    public void queries() {
        // A success adds two lines: the token one, then either the user info result or the
        // unreadable one. A failure adds one, so this job yields eight lines, or seven on failure.
        sdk().doGetTokenAndSsoid(new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                show("doGetTokenAndSsoid: success " + resultMsg);
                try {
                    JSONObject json = new JSONObject(resultMsg);
                    // getString throws JSONException when a key is missing, which lands in the
                    // unreadable branch.
                    sdk().doGetUserInfo(new ReqUserInfoParam(json.getString("token"), json.getString("ssoid")),
                            print("doGetUserInfo"));
                } catch (JSONException e) {
                    show("doGetTokenAndSsoid: unreadable " + resultMsg);
                }
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                show("doGetTokenAndSsoid: failure " + resultCode + " " + resultMsg);
            }
        });
        sdk().doGetVerifiedInfo(print("doGetVerifiedInfo"));
        sdk().doGetVIPGrade(print("doGetVIPGrade"));
        sdk().doGetGameVIPState(print("doGetGameVIPState"));
        sdk().doGetForumUrl(print("doGetForumUrl"));
        sdk().doGetRegion(print("doGetRegion"));
        sdk().getNewestVersionCode(print("getNewestVersionCode"));
    }

    public void reports() {
        // No callback here, so this adds no line and reports yields one.
        sdk().doReportData(new ReportParam("demo", "level_up", 0, "level 12"));
        sdk().doReportUserGameInfoData(new ReportUserGameInfoParam("role-1", "Knight", 12, "realm-3"),
                print("doReportUserGameInfoData"));
    }

    public void navigation() {
        sdk().jumpPrivilege(print("jumpPrivilege"));
        sdk().jumpPostsDetail("post-42", print("jumpPostsDetail"));
        sdk().jumpGameRecommend("com.example.game", "com.example.other", print("jumpGameRecommend"));
        sdk().doCheckGameRecommendSetup("com.example.game", "com.example.other", print("doCheckGameRecommendSetup"));
        sdk().doUploadGameRecommendAward("award-order-1", print("doUploadGameRecommendAward"));
        sdk().doRouter("gamecenter://home", print("doRouter"));
        sdk().jumpHttp("https://example.com/event", print("jumpHttp"));
        // These three take no callback, so navigation yields the seven lines of the calls above.
        sdk().jumpLeisureSubject();
        sdk().jumpHome();
        sdk().launchGameCenter(this);
    }

    public void pay() {
        sdk().doPay(this, new PayInfo("order-1", 600), print("doPay"));
        sdk().doRenewPay(this, new PayInfo("renew-1", 100, 1500, 30, "vip-month", "https://example.com/sign"),
                print("doRenewPay"));
    }

    public void payFollowUps() {
        // The ids match the orders placed in pay.
        sdk().checkPayResult("order-1", print("checkPayResult"));
        sdk().doCancelRenew("renew-1", print("doCancelRenew"));
    }

    public void childrenMonitor() {
        sdk().startChildrenMonitor(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the SDK before normal dispatch, and the return value stays the
        // framework's.
        sdk().touchMonitor(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void reportChildrenMonitor() {
        sdk().doReportChildrenMonitor(new ReportChildrenMonitorParam("Down#1#120.0#340.0#8.0;", "ACCELEROMETER", "GYROSCOPE"));
    }

    public void settings() {
        // Neither call takes a callback, so this job adds no line.
        sdk().doChangeCombineMode(true);
        sdk().modifyAge(16);
    }

    public void fromGameCenter() {
        show("isFromGameCenter(context, intent): " + GameCenterSDK.isFromGameCenter(this, getIntent()));
        show("isFromGameCenter(context): " + GameCenterSDK.isFromGameCenter(this));
    }

    private GameExitCallback exit(final String job) {
        return new GameExitCallback() {
            @Override
            public void exitGame() {
                show(job + ": exitGame");
            }
        };
    }

    public void exitWithGuider() {
        sdk().onExit(this, exit("onExit"));
    }

    public void exitOnServerRequest() {
        // The runner pairs this with a server-side exit request before it expects the one line.
        sdk().onAppExit(exit("onAppExit"));
    }

    public void exitWithoutGuider() {
        sdk().onExit(this, exit("onExit without guider"), false);
    }
}
