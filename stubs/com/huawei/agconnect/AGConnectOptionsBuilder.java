/* Stand-in for Huawei AGConnect core (not on any registry): only the members this project calls. */
package com.huawei.agconnect;

import java.io.InputStream;

/** The options AGConnectInstance.initialize reads: the route and the agconnect-services.json stream. */
public class AGConnectOptionsBuilder {

    AGCRoutePolicy routePolicy;
    InputStream inputStream;

    public AGConnectOptionsBuilder setRoutePolicy(AGCRoutePolicy routePolicy) {
        this.routePolicy = routePolicy;
        return this;
    }

    public AGConnectOptionsBuilder setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
        return this;
    }
}
