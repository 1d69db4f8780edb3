package com.nearme.game.sdk.callback;

import com.nearme.game.sdk.common.model.biz.PayInfo;

/**
 * Success and failure still arrive through the inherited ApiCallback methods.
 */
public interface SinglePayCallback extends ApiCallback{
	/**
	 * 调用运营商支付
	 * @param payInfo
	 */
	void onCallCarrierPay(PayInfo payInfo);

	/**
	 * 调用运营商支付
	 * @param payInfo
	 * @param byServer 为true时是支付服务返回10501050要求运营商支付，为false时是无网络直接转运营商支付
	 */
	void onCallCarrierPay(PayInfo payInfo, boolean byServer);
}
