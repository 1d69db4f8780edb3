/*
 * Stand-in for the game service plugin's GameExitGuiderActivity (outside code, not part of the SDK).
 */
package com.nearme.game.service.ui.activity;

public class GameExitGuiderActivity extends PluginActivity {
}
