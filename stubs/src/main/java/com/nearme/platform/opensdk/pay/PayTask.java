/*
 * Stand-in for the pay library's PayTask (outside code: a billing library, not rebuilt). It bills
 * nothing: single-game pay is never supported, so callers fall back to carrier pay.
 */
package com.nearme.platform.opensdk.pay;

import android.content.Context;

public class PayTask {

    public PayTask(Context context, PayRequest request, int requestCode) {
    }

    public boolean iSupportSinglePay() {
        return false;
    }
}
