package com.nearme.game.sdk.common.model;

import java.io.Serializable;

/**
 * 服务端对{@link ApiRequest}的应答，seq与请求的seq相同
 */
public class ApiResult implements Serializable {

    public int requestCode;
    public int resultCode;
    public String resultMsg;
    /**
     * Copied from the seq of the ApiRequest this result answers. It is the only field that tells
     * repeated equal requests apart.
     */
    public long seq;
}
