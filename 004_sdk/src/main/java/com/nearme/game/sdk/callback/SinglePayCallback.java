package com.nearme.game.sdk.callback;

import com.nearme.game.sdk.common.model.biz.PayInfo;

public interface SinglePayCallback extends ApiCallback{
	/**
	 * 调用运营商支付
	 * @param payInfo
	 */
	void onCallCarrierPay(PayInfo payInfo);
}
