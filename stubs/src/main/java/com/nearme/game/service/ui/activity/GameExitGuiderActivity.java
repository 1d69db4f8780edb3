/*
 * Stand-in for the game service plugin's GameExitGuiderActivity (outside code, not part of the
 * SDK): the player confirms the exit.
 */
package com.nearme.game.service.ui.activity;

import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.service.ui.service.ApiPluginService;

public class GameExitGuiderActivity extends PluginActivity {

    @Override
    protected ApiResult answer() {
        return ApiPluginService.result(ApiPluginService.SUCCESS, "exit confirmed");
    }
}
