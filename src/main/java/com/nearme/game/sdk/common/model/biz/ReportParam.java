package com.nearme.game.sdk.common.model.biz;

import java.io.Serializable;

/**
 * 上报参数
 */
public class ReportParam implements Serializable {

    public String mCategory;

    public String mName;

    public int mCode;

    public String mDesc;

    /**
     * The pay receivers fill this with category pay_result and the order id as name.
     */
    public ReportParam(String category, String name, int code, String desc) {
        mCategory = category;
        mName = name;
        mCode = code;
        mDesc = desc;
    }
}
