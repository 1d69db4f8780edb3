/*
 * Makes PayRequest serializable through a subclass that adds no fields and fixes its
 * serialVersionUID.
 */
package com.nearme.game.sdk.common.model.biz;

import com.nearme.platform.opensdk.pay.PayRequest;

import java.io.Serializable;

public class DerivedPayRequest extends PayRequest implements Serializable{

	private static final long serialVersionUID = -7338374212675543713L;

}
