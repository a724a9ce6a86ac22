/* Stand-in for Huawei AGConnect core (not on any registry): only the members this project calls. */
package com.huawei.agconnect;

/** The data centre AGConnect talks to. */
public enum AGCRoutePolicy {
    /**
     * Real AGConnect also offers CHINA, GERMANY and RUSSIA routes.
     */
    SINGAPORE
}
