package com.nearme.game.sdk.callback;

/**
 * 游戏退出回调，由游戏实现自己的退出方式
 */
public interface GameExitCallback {

    /**
     * No arguments are passed, so the game decides how to close.
     */
    void exitGame();
}
