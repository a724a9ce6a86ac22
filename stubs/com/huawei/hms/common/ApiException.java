/* Stand-in for Huawei HMS common classes (not on any registry): only the members this project calls. */
package com.huawei.hms.common;

/** A failed HMS call, with its status code. */
public class ApiException extends Exception {

    protected final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
