/*
 * Robolectric tests of the SDK's payment paths: online doPay, single-game doSinglePay with
 * carrier-pay fallback, renew and cancel-renew, checkPayResult, and PayResultReceiver's mapping of
 * result broadcasts. Pay results arrive as broadcasts whose "response" extra is JSON with order,
 * code and msg. Each test checks both the callback and the entries in ApiPluginService.REQUESTS,
 * including the 7013 reports whose fields are joined by '/'.
 */
package com.nearme.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.nearme.game.sdk.TestHost.Reply;
import com.nearme.game.sdk.callback.SinglePayCallback;
import com.nearme.game.sdk.common.model.biz.PayInfo;
import com.nearme.game.sdk.component.PayResultReceiver;
import com.nearme.game.service.ui.service.ApiPluginService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Rule
    public final TestHost test = new TestHost();

    private final List<String> requests = ApiPluginService.REQUESTS;

    /**
     * Sends a pay-result broadcast shaped like the service's, then drains the main looper so
     * registered receivers have run before the caller asserts.
     */
    private void broadcast(String action, String order, int code, String msg) throws Exception {
        String response = new JSONObject().put("order", order).put("code", code).put("msg", msg).toString();
        test.host.app.sendBroadcast(new Intent(action).putExtra("response", response));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A SinglePayCallback that keeps what it was told, carrier pay as code -1 (offline) or -2. */
    private static class SingleReply extends Reply implements SinglePayCallback {
        @Override
        public void onCallCarrierPay(PayInfo payInfo) {
            // Marks the single-argument overload with 0, so a test can tell which overload was
            // called.
            code = 0;
        }

        @Override
        public void onCallCarrierPay(PayInfo payInfo, boolean byServer) {
            msg = payInfo.getOrder();
            code = byServer ? -2 : -1;
        }
    }

    @Test
    public void doPayRegistersForTheOrderAndReportsUnpaidOrPaid() throws Exception {
        GameCenterSDK sdk = test.init(false, "key");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // doSinglePay is refused with a RuntimeException when init used the non-single-game
            // flag.
            sdk.doSinglePay(game, new PayInfo("o-0", 1), new SingleReply());
            fail();
        } catch (RuntimeException expected) {
        }

        Reply unpaid = new Reply();
        sdk.doPay(game, new PayInfo("o-1", 600), unpaid);
        test.host.await(() -> requests.contains("7008:o-1/600"));
        // doPay also logs a 7013 report describing the order, for example amount 600, type
        // onlineGame, CpOrder o-1.
        assertTrue(requests.contains("7013:pay/o-1/0/amount:600 type:onlineGame pay. typeExt:0 CpOrder:o-1"));
        // No result broadcast arrives for o-1, so once the pay window has passed the callback gets
        // 1010 "unpaid".
        test.host.advance(Duration.ofMillis(ApiPluginService.PAY_WINDOW_MS));
        assertEquals(Integer.valueOf(1010), test.await(unpaid).code);
        assertEquals("unpaid", unpaid.msg);

        Reply paid = new Reply();
        sdk.doPay(game, new PayInfo("o-2", 600), paid);
        test.host.await(() -> requests.contains("7008:o-2/600"));
        // A 1001 broadcast for o-2 answers at once, with no await needed, and a pay_result report
        // follows whose last field is empty.
        broadcast("nearme.pay.response", "o-2", 1001, "paid");
        assertEquals(Integer.valueOf(1001), paid.code);
        test.host.await(() -> requests.contains("7013:pay_result/o-2/1001/"));
        // The pay window expiring afterwards leaves the earlier "paid" message unchanged.
        test.host.advance(Duration.ofMillis(ApiPluginService.PAY_WINDOW_MS));
        assertEquals("paid", paid.msg);
    }

    @Test
    public void doSinglePayGoesOutOrFallsBackToCarrierPay() {
        GameCenterSDK sdk = test.init(true, "key");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // In single-game mode, online doPay is refused.
            sdk.doPay(game, new PayInfo("o-0", 1), new Reply());
            fail();
        } catch (RuntimeException expected) {
        }

        SingleReply byServer = new SingleReply();
        sdk.doSinglePay(game, new PayInfo("s-1", 300), byServer);
        // With a network, the single pay goes to the service (7008), and carrier pay is then
        // called with byServer true (-2).
        assertEquals(Integer.valueOf(-2), test.await(byServer).code);
        assertTrue(requests.contains("7008:s-1/300"));

        ConnectivityManager network = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, carrier pay is called at once with byServer false (-1), an
        // offline carrier-pay report is logged, and no 7008 request is sent.
        shadowOf(network).setActiveNetworkInfo(null);
        SingleReply offline = new SingleReply();
        sdk.doSinglePay(game, new PayInfo("s-2", 300), offline);
        assertEquals(Integer.valueOf(-1), offline.code);
        test.host.await(() -> requests.contains("7013:pay/s-2/0/amount:300 type:offlineGame carrier pay."));
        assertFalse(requests.contains("7008:s-2/300"));
    }

    @Test
    public void renewCancelRenewAndCheckPayResult() {
        Bundle metaData = new Bundle();
        metaData.putString("app_key", "key");
        // app_type 1 is the case that lets renew and cancel-renew through;
        // renewAndCancelRenewNeedAppTypeOne shows both failing otherwise.
        metaData.putInt("app_type", 1);
        test.setMetaData(metaData);
        GameCenterSDK.init("secret", test.host.app);
        GameCenterSDK sdk = GameCenterSDK.getInstance();

        Reply unpaid = new Reply();
        sdk.doRenewPay(test.host.app, new PayInfo("r-0", 100, 1500, 30, "p-9", "u"), unpaid);
        // An order not marked paid gets 1010 "unpaid", and cancelling a renewal that never took
        // effect also fails.
        assertEquals(Integer.valueOf(1010), test.await(unpaid).code);
        assertEquals("unpaid", unpaid.msg);
        Reply none = new Reply();
        sdk.doCancelRenew("r-0", none);
        assertEquals(Integer.valueOf(1010), test.await(none).code);

        // Marks r-1 as paid, so the renew replies with the order and a later check reports
        // paid:true.
        ApiPluginService.PAID.add("r-1");
        Reply renew = new Reply();
        sdk.doRenewPay(test.host.app, new PayInfo("r-1", 100, 1500, 30, "p-9", "https://cp/sign"), renew);
        assertEquals("r-1", test.await(renew).msg);
        assertTrue(requests.contains("7013:pay/r-1/0/firstMonthPrice:100 renewPrice:1500 renewCycle:30 "
                + "withholdProcudtId:p-9 signCallbackUrl:https://cp/sign type:application typeExt:0 CpOrder:r-1"));
        Reply check = new Reply();
        sdk.checkPayResult("r-1", check);
        assertEquals("{\"order\":\"r-1\",\"paid\":true}", test.await(check).msg);
        Reply cancel = new Reply();
        // The first cancel succeeds; a second cancel of the same order fails with 1010.
        sdk.doCancelRenew("r-1", cancel);
        assertEquals("cancelled r-1", test.await(cancel).msg);
        Reply again = new Reply();
        sdk.doCancelRenew("r-1", again);
        assertEquals(Integer.valueOf(1010), test.await(again).code);
    }

    @Test
    public void renewAndCancelRenewNeedAppTypeOne() {
        GameCenterSDK sdk = test.init(false, "key");
        Reply renew = new Reply();
        sdk.doRenewPay(test.host.app, new PayInfo("r-1", 100, 1500, 30, "p-9", "u"), renew);
        Reply cancel = new Reply();
        sdk.doCancelRenew("r-1", cancel);
        assertEquals(Integer.valueOf(1010), test.await(renew).code);
        assertEquals(Integer.valueOf(1010), test.await(cancel).code);
        // The cancel failure message names a RuntimeException, and neither the renew (7027) nor
        // the cancel (7028) request is logged.
        assertTrue(cancel.msg.contains("RuntimeException"));
        assertFalse(requests.contains("7027:r-1/100") || requests.contains("7028:r-1"));
    }

    @Test
    public void receiverMatchesItsOrderAndMapsEachResponse() throws Exception {
        test.init(false, "key");
        Reply cancelled = new Reply();
        Reply failed = new Reply();
        Reply sms = new Reply();
        Reply smsProxy = new Reply();
        Reply unreadable = new Reply();
        IntentFilter filter = new IntentFilter("nearme.pay.response");
        filter.addAction("nearme.plugin.aciton.notify.cp_sms_pay");
        // Each receiver is registered directly for a single order; the three-argument forms also
        // take a second Reply, or null.
        test.host.app.registerReceiver(new PayResultReceiver("c-1", cancelled), filter);
        test.host.app.registerReceiver(new PayResultReceiver("f-1", failed, null), filter);
        test.host.app.registerReceiver(new PayResultReceiver("m-1", sms, smsProxy), filter);
        test.host.app.registerReceiver(new PayResultReceiver("u-1", unreadable, null), filter);

        // A response for an order no receiver holds leaves every Reply untouched.
        broadcast("nearme.pay.response", "other", 1001, "paid");
        assertNull(cancelled.code);
        // Code 1004 is passed on with the message "cancel", not the server's text.
        broadcast("nearme.pay.response", "c-1", 1004, "user cancelled");
        assertEquals("cancel", cancelled.msg);
        assertEquals(Integer.valueOf(1004), cancelled.code);
        // Any other code becomes 1010, and the server's message is kept.
        broadcast("nearme.pay.response", "f-1", 1200, "card declined");
        assertEquals("card declined", failed.msg);
        assertEquals(Integer.valueOf(1010), failed.code);
        // The SMS-pay action answers only the second Reply, with 10501050, and leaves the main one
        // unset.
        broadcast("nearme.plugin.aciton.notify.cp_sms_pay", "m-1", 0, "");
        assertNull(sms.code);
        assertEquals(Integer.valueOf(10501050), smsProxy.code);

        // An unparsable response is reported as pay_result 1010 "payResponse is null." for u-1 and
        // shows a "failed" toast.
        test.host.app.sendBroadcast(new Intent("nearme.pay.response").putExtra("response", "not json"));
        test.host.await(() -> requests.contains("7013:pay_result/u-1/1010/payResponse is null."));
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
        // A second response for c-1 leaves that receiver's first result in place.
        broadcast("nearme.pay.response", "c-1", 1001, "paid");
        assertEquals(Integer.valueOf(1004), cancelled.code);
    }
}
