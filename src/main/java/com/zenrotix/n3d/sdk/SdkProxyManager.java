/*
 * The first call creates a YyrhSdkManager, and every later call returns that same instance.
 */
package com.zenrotix.n3d.sdk;

import com.zenrotix.n3d.ISdkManager;
import com.zenrotix.n3d.sdk.yyxxft.YyrhSdkManager;

/**
 * Hands out the one channel SDK manager of the game.
 */
public class SdkProxyManager {

    private static ISdkManager instance;

    public static synchronized ISdkManager GetInstance() {
        if (instance == null) {
            instance = new YyrhSdkManager();
        }
        return instance;
    }
}
