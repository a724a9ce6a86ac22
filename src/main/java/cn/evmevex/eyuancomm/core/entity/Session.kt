/*
 * Holds an account's user id, user name, password and login type; empty strings and -1 are the
 * defaults. toJson writes them under uid, uname, pwd and login_type.
 */
package cn.evmevex.eyuancomm.core.entity

import org.json.JSONObject

data class Session (
    var userId: String = "",
    var userName: String = "",
    var pwd: String = "",
    var loginType: Int = -1
){

    fun toJson(): JSONObject {
        val json = JSONObject()
        try {
            json.put("uid", userId)
            json.put("uname", userName)
            json.put("pwd", pwd)
            json.put("login_type", loginType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return json
    }

}
