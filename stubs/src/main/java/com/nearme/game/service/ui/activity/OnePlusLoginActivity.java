/*
 * Stand-in for the game service plugin's OnePlusLoginActivity (outside code, not part of the SDK).
 */
package com.nearme.game.service.ui.activity;

public class OnePlusLoginActivity extends PluginActivity {
}
