/*
 * Fields start at -1 and empty strings, so a result nobody filled in never reads as success.
 */
package cn.evmevex.datapoint;

/**
 * The server's answer: code 0 is success.
 */
class ApiResult {
    int code = -1;
    String message = "";
    String data = "";
}
