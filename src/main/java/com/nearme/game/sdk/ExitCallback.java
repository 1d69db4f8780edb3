/*
 * Callback for the exit-guide request. On success it releases the game center, then either hands
 * exit to the game's own callback or ends the process through AppUtil; on failure it does nothing.
 */
package com.nearme.game.sdk;

import android.app.Activity;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.callback.GameExitCallback;
import com.nearme.game.sdk.common.util.AppUtil;

final class ExitCallback implements ApiCallback {

    private GameCenterImpl impl;
    private GameExitCallback exitCallback;
    private Activity activity;

    ExitCallback(GameCenterImpl impl, GameExitCallback exitCallback, Activity activity) {
        this.impl = impl;
        this.exitCallback = exitCallback;
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String result) {
        // Release comes before both exit paths, so the binding and queued tasks are cleared while
        // the process is still running.
        impl.release();
        if (exitCallback != null) {
            exitCallback.exitGame();
        } else {
            AppUtil.exitGameProcess(activity);
        }
    }

    @Override
    public final void onFailure(String msg, int resultCode) {
    }

}
