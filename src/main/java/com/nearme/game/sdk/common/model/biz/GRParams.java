package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/**
 * 游戏推荐参数：主游戏包名、被推荐游戏包名与订单号
 */
public class GRParams implements Serializable {

    /**
     * The two-argument constructor leaves mOrderId null. It is set only through setOrderId.
     */
    private String mMasterPkgName;
    private String mSlavePkgName;
    private String mOrderId;

    public GRParams() {
    }

    /**
     * Both package names are stored as given, with no null or empty check.
     */
    public GRParams(String masterPkgName, String slavePkgName) {
        mMasterPkgName = masterPkgName;
        mSlavePkgName = slavePkgName;
    }

    public String getMasterPkgName() {
        return mMasterPkgName;
    }

    public void setMasterPkgName(String masterPkgName) {
        mMasterPkgName = masterPkgName;
    }

    public String getSlavePkgName() {
        return mSlavePkgName;
    }

    public void setSlavePkgName(String slavePkgName) {
        mSlavePkgName = slavePkgName;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }
}
