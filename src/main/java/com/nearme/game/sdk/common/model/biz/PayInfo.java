package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/**
 * 支付参数：订单号与金额（分），续费支付另带续费价格、周期、代扣商品id与签约回调地址
 */
public class PayInfo implements Serializable {

    /**
     * mType has no setter and no constructor argument, so getType always returns 0.
     */
    private String mOrder;
    private int mAmount;
    private int mType;

    private int mRenewPrice;
    private int mRenewCycle;
    private String mWithholdProcudtId;
    private String mSignCallbackUrl;

    /**
     * With this constructor the renew price and cycle stay 0, and the product id and callback url
     * stay null.
     */
    public PayInfo(String order, int amount) {
        mOrder = order;
        mAmount = amount;
    }

    public PayInfo(String order, int amount, int renewPrice, int renewCycle, String withholdProcudtId,
                   String signCallbackUrl) {
        // Sets order and amount through the short constructor before adding the renew fields.
        this(order, amount);
        mRenewPrice = renewPrice;
        mRenewCycle = renewCycle;
        mWithholdProcudtId = withholdProcudtId;
        mSignCallbackUrl = signCallbackUrl;
    }

    public String getOrder() {
        return mOrder;
    }

    public int getAmount() {
        return mAmount;
    }

    public int getType() {
        return mType;
    }

    public int getmRenewPrice() {
        return mRenewPrice;
    }

    public int getmRenewCycle() {
        return mRenewCycle;
    }

    public String getmWithholdProcudtId() {
        return mWithholdProcudtId;
    }

    public String getmSignCallbackUrl() {
        return mSignCallbackUrl;
    }
}
