/*
 * Keeps the login state in one shared object. The constructor is private, so callers reach the
 * single instance through the companion's instance property. Callers fill the fields after login,
 * reset clears the session fields, and toJsonString exports only the user ID and token as JSON.
 */
package cn.evmevex.eyuancomm.comm.entity

import org.json.JSONException
import org.json.JSONObject

/*
 * 登录渠道返回实体
 */
class SdkLoginInfo private constructor() {
    //用户ID
    var userId = ""
    //token
    var token = ""
    //是否属于首次注册
    var isRegUser = false
    //手机号码
    var phoneNum = ""
    //邮箱号
    var email = ""
    //登录类型-1为未登录
    var loginType = -1
    //当前登录的角色ID
    var currentRoleId: String = ""
    //当前登录的角色名称
    var currentRoleName: String = ""
    //当前登录的角色等级
    var currentRoleLevel: String = ""
    //当前登录的角色的服务器ID
    var currentServerId: String = ""
    //当前登录的角色的服务器名称
    var currentServerName: String = ""
    //是否需要弹窗
    var popup=0
    //弹窗内容
    var notice=0
    //是否绑定过账号(true 表示绑定过 false 表示未绑定)
    var hasBindAccount=false

    /**
     * Sets the session fields back to their defaults, so loginType returns to -1 (not logged in);
     * popup and notice keep their values.
     */
    fun reset() {
        userId = ""
        token = ""
        isRegUser = false
        this.phoneNum = ""
        this.email = ""
        this.hasBindAccount=false
        loginType = -1
        this.currentRoleId = ""
        this.currentRoleName = ""
        this.currentRoleLevel = ""
        this.currentServerId = ""
        this.currentServerName = ""
    }

    /**
     * Only uid and token are written. If put throws, the stack trace is printed and the object
     * built so far is still serialised.
     */
    fun toJsonString(): String {
        val userInfo = JSONObject()
        try {
            userInfo.put("uid", userId)
            userInfo.put("token", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return userInfo.toString()
    }

    override fun toString(): String {
        return "SdkLoginInfo(userId='" + this.userId + "'" +
                ", token='" + this.token + "'" +
                ", isRegUser=" + this.isRegUser +
                ", phoneNum='" + this.phoneNum + "'" +
                ", email='" + this.email + "'" +
                ", popup=" + this.popup +
                ", notice=" + this.notice +
                ", hasBindAccount=" + this.hasBindAccount +
                ", loginType=" + this.loginType +
                ", currentRoleId='" + this.currentRoleId + "'" +
                ", currentRoleName='" + this.currentRoleName + "'" +
                ", currentRoleLevel='" + this.currentRoleLevel + "'" +
                ", currentServerId='" + this.currentServerId + "'" +
                ", currentServerName='" + this.currentServerName + "'" +
                ")"
    }

    companion object {
        @JvmStatic
        val instance: SdkLoginInfo
            get() = InstanceHolder.loginInfo

        private object InstanceHolder {
            val loginInfo = SdkLoginInfo()
        }
    }
}
