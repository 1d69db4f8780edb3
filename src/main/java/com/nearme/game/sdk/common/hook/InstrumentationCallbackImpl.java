package com.nearme.game.sdk.common.hook;

import android.app.Activity;

/**
 * {@link InstrumentationCallback}的空实现，只需覆写关心的回调
 */
public class InstrumentationCallbackImpl implements InstrumentationCallback {

    /**
     * Every method is empty, so an instance that overrides nothing receives each callback and does
     * nothing.
     */
    @Override
    public void onActivityCreate(Activity activity) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onActivityDestroy(Activity activity) {
    }
}
