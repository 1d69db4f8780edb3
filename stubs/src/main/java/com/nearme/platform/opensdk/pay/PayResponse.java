/*
 * Stand-in for the pay library's PayResponse (outside code: a billing library, not rebuilt). It
 * reads the "response" extra of the pay result broadcast in this stand-in's own plain format, a
 * JSON object {"order": ..., "code": ..., "msg": ...}.
 */
package com.nearme.platform.opensdk.pay;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResponse {

    public String mOder;

    /** 1001 paid, 1004 cancelled, anything else failed. */
    public int mErrorCode;

    public String mMsg;

    /** Returns null when the response is missing or does not parse. */
    public static PayResponse parse(String response) {
        if (null == response) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            PayResponse payResponse = new PayResponse();
            payResponse.mOder = json.getString("order");
            payResponse.mErrorCode = json.getInt("code");
            payResponse.mMsg = json.optString("msg");
            return payResponse;
        } catch (JSONException e) {
            return null;
        }
    }
}
