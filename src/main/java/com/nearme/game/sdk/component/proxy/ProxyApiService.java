/*
 * Service proxy that names the same plugin as ProxyActivity and leaves all handling to
 * PluginProxyService.
 */
package com.nearme.game.sdk.component.proxy;

import com.nearme.plugin.framework.service.PluginProxyService;

public class ProxyApiService
  extends PluginProxyService
{
  protected String getPluginName()
  {
    return "oppo_game_service.so";
  }
}
