/*
 * Stand-in for the game service plugin's LoginActivity (outside code, not part of the SDK): it
 * signs in a stand-in account for the game's package.
 */
package com.nearme.game.service.ui.activity;

import com.nearme.game.sdk.common.model.ApiResult;
import com.nearme.game.service.ui.service.ApiPluginService;

import java.util.UUID;

public class LoginActivity extends PluginActivity {

    @Override
    protected ApiResult answer() {
        ApiPluginService.sSsoid = String.valueOf(Math.abs(proxy.getPackageName().hashCode()));
        ApiPluginService.sToken = UUID.randomUUID().toString();
        return ApiPluginService.result(ApiPluginService.SUCCESS, "{\"ssoid\":\"" + ApiPluginService.sSsoid + "\"}");
    }
}
