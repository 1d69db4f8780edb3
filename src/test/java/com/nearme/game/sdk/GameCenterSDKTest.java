/*
 * Robolectric tests of the game SDK's public entry point. Each test sets the SDK up through the
 * TestHost rule, calls SDK methods with Reply callbacks, and checks two things: the reply, and the
 * log in ApiPluginService.REQUESTS, where each entry reads "requestCode:argument". Timed paths
 * such as delayed follow-ups, bind timeouts and init timeouts are driven by advancing the host
 * clock and then polling with await, so the order of advance and await calls matters. Some tests
 * use reflection on private fields (mGCInternal, mService) to read the stored settings or to plant
 * a binder that fails.
 */
package com.nearme.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import com.nearme.game.sdk.TestHost.Reply;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.model.biz.GameCenterSettings;
import com.nearme.game.sdk.common.model.biz.ReportParam;
import com.nearme.game.sdk.common.model.biz.ReportUserGameInfoParam;
import com.nearme.game.sdk.common.model.biz.ReqUserInfoParam;
import com.nearme.game.sdk.component.proxy.ExitActivity;
import com.nearme.game.service.ui.service.ApiPluginService;
import com.nearme.plugin.framework.PathUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCenterSDKTest {

    @Rule
    public final TestHost test = new TestHost();

    /**
     * Shared log of requests the service received. Tests that compare the whole list with
     * assertEquals assume it holds only the current test's entries.
     */
    private final List<String> requests = ApiPluginService.REQUESTS;

    /**
     * setup() drives the activity through its launch lifecycle. Tests use it where the SDK needs a
     * live game Activity, for example the exit test, which later expects this activity to be
     * finishing.
     */
    private Activity game() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initWithSettingsFillsThePackageAndInitsTheService() {
        // Init sends exactly one request, 7001, carrying the app's package name even though the
        // settings passed here name no package.
        GameCenterSDK sdk = test.init(false, "key");
        assertEquals(Arrays.asList("7001:" + test.host.app.getPackageName()), requests);
        Reply reply = new Reply();
        sdk.doGetForumUrl(reply);
        // The forum URL ends with the package name, which shows the filled-in package reached the
        // service.
        assertEquals("https://forum.example/" + test.host.app.getPackageName(), test.await(reply).msg);
    }

    @Test
    public void initFromManifestMetaDataNeedsAppKey() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("is_offline_game", true);
        metaData.putInt("app_type", 1);
        test.setMetaData(metaData);
        // Meta-data without app_key makes init throw a RuntimeException whose message mentions
        // meta-data; once the key is added, the same call succeeds.
        try {
            GameCenterSDK.init("secret", test.host.app);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("meta-data"));
        }
        metaData.putString("app_key", "meta-key");
        GameCenterSDK.init("secret", test.host.app);
        // Init reaches the service asynchronously, so the test waits for the first logged request
        // before reading internal state.
        test.host.await(() -> !requests.isEmpty());
        // Reads the static mGCInternal field by reflection to see which settings init built from
        // the meta-data.
        GCInternalImpl impl = (GCInternalImpl) TestHost.get(GameCenterSDK.class, "mGCInternal");
        assertEquals("meta-key", impl.mGameCenterSettings.app_key);
        assertEquals("secret", impl.mGameCenterSettings.app_secret);
        // is_offline_game=true becomes isSingleGame and app_type=1 becomes appType, while the
        // secret comes from the init argument.
        assertTrue(impl.mGameCenterSettings.isSingleGame);
        assertEquals(1, impl.mGameCenterSettings.appType);
        assertEquals(Arrays.asList("7001:" + test.host.app.getPackageName()), requests);
    }

    @Test
    public void resumeAndPauseWaitForInitThenGoStraightOut() {
        GameCenterSDK.init(new GameCenterSettings(false, "key", "s", true,
                true), test.host.app);
        GameCenterSDK sdk = GameCenterSDK.getInstance();
        // This pause comes before init has finished, and the log later holds exactly init then
        // resume, with no 7017 entry from it.
        sdk.onPause();
        // The activity is only built, not set up; onResume still produces a 7016 request once init
        // is done.
        sdk.onResume(Robolectric.buildActivity(Activity.class).get());
        test.host.await(() -> requests.size() >= 2);
        assertEquals(Arrays.asList("7001:" + test.host.app.getPackageName(), "7016:null"), requests);
        // After init, a pause goes straight out and becomes the third entry, 7017.
        sdk.onPause();
        test.host.await(() -> requests.size() >= 3);
        assertEquals("7017:null", requests.get(2));
    }

    @Test
    public void loginSignsInThenSendsFollowUps() {
        GameCenterSDK sdk = test.init(false, "key");
        Reply login = new Reply();
        sdk.doLogin(game(), login);
        // Login answers 1001, and the message carries the signed-in ssoid.
        test.await(login);
        assertEquals(Integer.valueOf(1001), login.code);
        assertTrue(login.msg.contains(ApiPluginService.sSsoid));
        // Follow-up 7009 is not sent along with the login reply; it appears only after the clock
        // moves 3 s, and 7010 goes out by then as well.
        assertFalse(requests.contains("7009:null"));
        test.host.advance(Duration.ofSeconds(3));
        test.host.await(() -> requests.contains("7010:null"));
        assertTrue(requests.contains("7009:null"));
    }

    @Test
    public void exitOnServerRequestWithGuiderAndWithout() {
        GameCenterSDK sdk = test.init(false, "key");
        Activity game = game();
        // A one-element array lets the lambda count how many times the exit callback runs.
        final int[] exits = new int[1];
        GameExitCallback exit = () -> exits[0]++;

        // The server-initiated exit (10003) runs the callback registered by onAppExit once,
        // finishes the game activity and starts ExitActivity last.
        sdk.onAppExit(exit);
        ApiPluginService.requestGameExit();
        test.host.await(() -> exits[0] == 1);
        assertTrue(requests.contains("10003:null"));
        assertTrue(game.isFinishing());
        Intent started = test.host.started.get(test.host.started.size() - 1);
        assertEquals(ExitActivity.class.getName(), started.getComponent().getClassName());

        // onExit with the default form delivers the callback asynchronously, so the test awaits
        // the second count.
        sdk.onExit(game, exit);
        test.host.await(() -> exits[0] == 2);
        assertEquals(2, exits[0]);
        // With false, the callback runs before onExit returns: the count reaches 3 with no await.
        sdk.onExit(game, exit, false);
        assertEquals(3, exits[0]);
    }

    @Test
    public void queriesAndReportsAnswerFromTheSignedInAccount() throws Exception {
        GameCenterSDK sdk = test.init(false, "key");
        // Login comes first because the token and user queries answer from the signed-in account.
        Reply login = new Reply();
        sdk.doLogin(game(), login);
        test.await(login);

        Reply token = new Reply();
        sdk.doGetTokenAndSsoid(test.host.app, token);
        JSONObject account = new JSONObject(test.await(token).msg);
        Reply user = new Reply();
        sdk.doGetUserInfo(test.host.app, new ReqUserInfoParam(account.getString("token"), account.getString("ssoid")), user);
        assertTrue(test.await(user).msg.contains(account.getString("ssoid")));
        Reply stranger = new Reply();
        // A token that does not match the account's is refused with 1010.
        sdk.doGetUserInfo(new ReqUserInfoParam("other", account.getString("ssoid")), stranger);
        assertEquals(Integer.valueOf(1010), test.await(stranger).code);

        Reply[] queries = new Reply[6];
        for (int i = 0; i < queries.length; i++) {
            queries[i] = new Reply();
        }
        sdk.doGetVerifiedInfo(queries[0]);
        sdk.doGetVIPGrade(queries[1]);
        sdk.doGetGameVIPState(queries[2]);
        sdk.doGetForumUrl(queries[3]);
        sdk.doGetRegion(queries[4]);
        sdk.getNewestVersionCode(queries[5]);
        for (Reply query : queries) {
            // The reply's message doubles as the assertion message, so a failing query shows what
            // the service returned.
            assertEquals(query.msg, Integer.valueOf(1001), test.await(query).code);
        }
        assertTrue(queries[0].msg.contains("\"age\":18"));

        // doReportData takes no callback; its fields show up in a 7013 entry joined by '/'.
        sdk.doReportData(new ReportParam("demo", "level_up", 0, "level 12"));
        Reply report = new Reply();
        sdk.doReportUserGameInfoData(test.host.app, new ReportUserGameInfoParam("r1", "Knight", 12, "s3"), report);
        assertEquals("7022 r1/Knight/12/s3", test.await(report).msg);
        assertTrue(requests.contains("7013:demo/level_up/0/level 12"));
    }

    @Test
    public void navigationLaunchGameCenterCombineModeAndAge() {
        GameCenterSDK sdk = test.init(false, "key");
        // Registers an installed game-center package with a launcher activity so launchGameCenter
        // can resolve an activity to start.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.nearme.gamecenter");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.nearme.gamecenter";
        launcher.activityInfo.name = "com.nearme.gamecenter.Main";
        PackageInfo gameCenter = new PackageInfo();
        gameCenter.packageName = "com.nearme.gamecenter";
        shadowOf(test.host.app.getPackageManager()).installPackage(gameCenter);
        shadowOf(test.host.app.getPackageManager()).addResolveInfoForIntent(main, launcher);

        Reply recommend = new Reply();
        sdk.jumpGameRecommend("com.a", "com.b", recommend);
        // The third payload field is null because jumpGameRecommend received only two package
        // names.
        assertEquals("7026 com.a/com.b/null", test.await(recommend).msg);
        Reply award = new Reply();
        sdk.doUploadGameRecommendAward("o-1", award);
        assertEquals("7030 null/null/o-1", test.await(award).msg);
        Reply router = new Reply();
        sdk.doRouter("gc://home", router);
        assertEquals("7033 gc://home", test.await(router).msg);
        sdk.jumpHome();
        sdk.launchGameCenter(test.host.app);
        sdk.doChangeCombineMode(true);
        sdk.modifyAge(16);
        // Waits for the request from the last call (modifyAge, 100088:16), then checks that the
        // earlier calls' requests (100087, 10002:true and a 7013 report ending in the package
        // name) are logged too.
        test.host.await(() -> requests.contains("100088:16"));
        assertTrue(requests.containsAll(Arrays.asList("100087:null", "10002:true",
                "7013:100163/6301/0/" + test.host.app.getPackageName())));
        // The first started intent is the launcher activity registered above.
        assertEquals(new ComponentName("com.nearme.gamecenter", "com.nearme.gamecenter.Main"),
                test.host.started.get(0).getComponent());
        assertEquals(16, ApiPluginService.sAge);
    }

    @Test
    public void isFromGameCenterByLaunchFlagOrProcessOrder() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("is_offline_game", false);
        metaData.putString("app_key", "key");
        test.setMetaData(metaData);
        GameCenterSDK.init("secret", test.host.app);
        Context app = test.host.app;
        // The key_launch_from_ogc extra alone makes the check true, both for an Intent and for an
        // Activity built with that Intent.
        Intent fromOgc = new Intent().putExtra("key_launch_from_ogc", true);
        assertTrue(GameCenterSDK.isFromGameCenter(app, fromOgc));
        assertTrue(GameCenterSDK.isFromGameCenter(Robolectric.buildActivity(Activity.class, fromOgc).get()));
        // Without the flag and without a running-process list, the app context alone gives false.
        assertFalse(GameCenterSDK.isFromGameCenter(app));

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // With the game's process listed before the game center's, even an empty Intent counts as
        // a launch from the game center.
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null),
                new ActivityManager.RunningAppProcessInfo("com.nearme.gamecenter", 2, null)));
        assertTrue(GameCenterSDK.isFromGameCenter(app, new Intent()));
    }

    @Test
    public void singleGameRefusesOnlineOnlyCodes() {
        // In single-game mode, VIP grade (7020) is refused on the SDK side with 1010 and a message
        // naming the code; the request never reaches the service.
        GameCenterSDK sdk = test.init(true, "key");
        Reply vip = new Reply();
        sdk.doGetVIPGrade(vip);
        assertEquals(Integer.valueOf(1010), test.await(vip).code);
        assertTrue(vip.msg.contains("requestCode = 7020"));
        assertFalse(requests.contains("7020:null"));
    }

    @Test
    public void requestBeforeBindWaitsAndFailsAfterOneRetry() throws Exception {
        GameCenterSDK.init(new GameCenterSettings(false, "key", "s", true, true), test.host.app);
        // The plugin is gone before the service loads it, so the service never connects.
        assertTrue(new File(PathUtils.getPluginInstallPath(test.host.app, "oppo_game_service.so")).delete());
        Reply token = new Reply();
        GameCenterSDK.getInstance().doGetTokenAndSsoid(token);
        // The request waits for the service once its bind timeout is posted.
        test.host.await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis());
        // One second on, the request is still unanswered.
        test.host.advance(Duration.ofSeconds(1));
        test.host.await(() -> null != token.code);
        assertNull(token.code);
        // After a second more, it fails with 1010 "service is null" and nothing is logged, because
        // no service ever bound.
        test.host.advance(Duration.ofSeconds(1));
        assertEquals(Integer.valueOf(1010), test.await(token).code);
        assertEquals("failed for service is null.", token.msg);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void initFailureReleasesWaitingRequests() {
        // The empty app key makes init fail.
        GameCenterSDK.init(new GameCenterSettings(false, "", "s", true,
                true), test.host.app);
        Reply token = new Reply();
        GameCenterSDK.getInstance().doGetTokenAndSsoid(token);
        Reply login = new Reply();
        GameCenterSDK.getInstance().doLogin(test.host.app, login);
        // The failure wakes a request that waits for init; one that comes after it waits out
        // GCInternal's 5 s init timeout, so the clock runs on.
        test.host.await(() -> {
            // The clock moves inside the poll, so each check runs 5 s later than the one before
            // until both replies arrive.
            test.host.advance(Duration.ofSeconds(5));
            return null != token.code && null != login.code;
        });
        assertEquals(Integer.valueOf(1010), token.code);
        assertEquals("failed for init not accomplished.", token.msg);
        assertEquals(Integer.valueOf(1010), login.code);
    }

    @Test
    public void failedSendDropsTheServiceAndTheNextRequestBindsAgain() throws Exception {
        GameCenterSDK sdk = test.init(false, "key");
        // The service's process has died: its binder refuses every call.
        TestHost.field(GCInternal.class, "mService").set(TestHost.get(GameCenterSDK.class, "mGCInternal"),
                new Messenger(new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                            throws RemoteException {
                        throw new DeadObjectException();
                    }
                }));
        Reply failed = new Reply();
        sdk.doGetRegion(failed);
        // The failed send is reported as 1010 "failed for RemoteException."
        assertEquals(Integer.valueOf(1010), test.await(failed).code);
        assertEquals("failed for RemoteException.", failed.msg);
        // The next request succeeds (1001) once the clock lets a new bind finish, which shows the
        // dead service was dropped rather than reused.
        Reply region = new Reply();
        sdk.doGetRegion(region);
        test.host.await(() -> {
            test.host.advance(Duration.ofSeconds(1));
            return null != region.code;
        });
        assertEquals(Integer.valueOf(1001), region.code);
    }

    /**
     * getInstance before any init throws a RuntimeException.
     */
    @Test(expected = RuntimeException.class)
    public void getInstanceBeforeInitThrows() {
        GameCenterSDK.getInstance();
    }
}
