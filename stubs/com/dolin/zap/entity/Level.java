/* Stand-in for the com.dolin.zap logging library (not on any registry): only the members this project calls. */
package com.dolin.zap.entity;

import android.util.Log;

public enum Level {
    DEBUG(Log.DEBUG), INFO(Log.INFO), ERROR(Log.ERROR);

    public final int priority;

    Level(int priority) {
        this.priority = priority;
    }
}
