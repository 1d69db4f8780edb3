/*
 * Stand-in for the pay library's PayRequest (outside code: a billing library, not rebuilt).
 */
package com.nearme.platform.opensdk.pay;

public class PayRequest {

    public String mPackageName;

    public boolean mIsSinglePay;
}
