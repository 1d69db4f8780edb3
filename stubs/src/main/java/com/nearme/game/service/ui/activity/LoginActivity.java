/*
 * Stand-in for the game service plugin's LoginActivity (outside code, not part of the SDK).
 */
package com.nearme.game.service.ui.activity;

public class LoginActivity extends PluginActivity {
}
