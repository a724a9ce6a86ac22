/* Stand-in for the OPPO game SDK (not on any registry): only the members this project calls. */
package com.nearme.game.sdk.callback;

public interface GameExitCallback {
    void exitGame();
}
