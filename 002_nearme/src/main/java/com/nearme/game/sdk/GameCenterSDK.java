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
 * Facade over one shared GameCenterClient. Every instance method forwards to the static client, so
 * init must run before getInstance or any call.
 */
public class GameCenterSDK {
	
	private static GameCenterSDK instance;
	private static GameCenterClient client;
	
	/**
	 * Throws rather than returning null, so callers that skip init fail at once instead of later
	 * inside the client.
	 */
	public static GameCenterSDK getInstance() {
		if (instance == null || client == null) {
			throw new RuntimeException("GameCenterSDK must be init before call getInstance().");
		}
		return instance;
	}
	
	private GameCenterSDK(GameCenterSettings settings, Context context) {
		client = GameCenterClient.create(settings, context);
	}
	
	/**
	 * Double-checked creation: only the first call builds the client. Later calls with other
	 * settings or context are ignored.
	 */
	public static void init(GameCenterSettings settings, Context context) {
		if (instance == null) {
			synchronized (GameCenterSDK.class) {
				if (instance == null) {
					instance = new GameCenterSDK(settings, context);
				}
			}
		}
	}
	
	public void onResume(Activity activity){
		client.resume(activity);
	}
	
	/**
	 * Pause sent before init completes is held back by sendRequest and replayed once init
	 * succeeds.
	 */
	public void onPause(){
		client.sendRequestCode(7017);	
	}
	
	public void onExit(Activity activity, GameExitCallback callback){
		client.startComponent(activity, 7015, new GameExitApiCallback(client, callback, activity));
	}
	
	public void doLogin(Context context, ApiCallback callback){
		client.startComponent(context, 7003, new LoginApiCallback(client, callback));
	}
	
	public void doSinglePay(Context context, PayInfo payInfo, SinglePayCallback callback){
		client.singlePay(context, payInfo, callback);
	}
	
	public void doPay(Context context, PayInfo payInfo, ApiCallback callback){
		client.pay(context, payInfo, callback);
	}
	
	public void doGetUserInfo(ReqUserInfoParam param, ApiCallback callback) {
		client.sendRequest(7011, param, callback);
	}
	
	public void doGetTokenAndSsoid(ApiCallback callback) {
		client.requestToken(callback);
	}
	
	public void doReportData(ReportParam param) {
		client.reportData(param);
	}
	
	public void doReportUserGameInfoData(ReportUserGameInfoParam param, ApiCallback callback) {
		client.sendRequest(7014, param, callback);
	}
}
