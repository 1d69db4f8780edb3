package com.example.game;

import android.app.Application;

import com.nearme.game.sdk.GameCenterSDK;

/**
 * The example game's Application: it inits the SDK with the settings in its manifest meta-data.
 */
public class DemoApplication extends Application {

    static final String APP_SECRET = "demo-app-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        // Init runs here, so it happens once per process and before any activity starts.
        GameCenterSDK.init(APP_SECRET, this);
    }
}
