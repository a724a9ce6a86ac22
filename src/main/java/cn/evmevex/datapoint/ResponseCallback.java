/*
 * A one-method callback through which a finished request hands its ApiResult back to the caller.
 */
package cn.evmevex.datapoint;

interface ResponseCallback {
    void onResult(ApiResult result);
}
