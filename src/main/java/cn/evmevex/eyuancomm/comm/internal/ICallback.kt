/*
 * Receives one operation's result as an integer code and a string.
 */
package cn.evmevex.eyuancomm.comm.internal

interface ICallback {
    fun onResult(code: Int, result: String)
}
