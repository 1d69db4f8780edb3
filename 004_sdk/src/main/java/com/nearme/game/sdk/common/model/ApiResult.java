package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/**
 * 服务端对{@link ApiRequest}的应答，seq与请求的seq相同
 */
public class ApiResult implements Serializable {

    public static final int RESULT_CODE_SUCCESS = 1001;

    public int requestCode;
    public int resultCode;
    public String resultMsg;
    public long seq;

    public int getRequestCode() {
        return requestCode;
    }

    public long getSeq() {
        return seq;
    }
}
