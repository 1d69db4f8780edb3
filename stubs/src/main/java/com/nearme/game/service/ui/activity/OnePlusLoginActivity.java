/*
 * Stand-in for the game service plugin's OnePlusLoginActivity (outside code, not part of the
 * SDK): signs in like LoginActivity.
 */
package com.nearme.game.service.ui.activity;

public class OnePlusLoginActivity extends LoginActivity {
}
