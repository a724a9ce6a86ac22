/*
 * Holds the route names sent in request bodies and picks the API base URL from a host mode.
 * initHostModel reads the mode from HostModelUtils and sets the host, and HOST can be overwritten
 * directly afterwards.
 */
package cn.evmevex.eyuancomm.comm.network

import android.content.Context
import cn.evmevex.support.HostModelUtils

object Host {

    const val BASIC_ROUTE_INIT_SDK = "initialize"

    const val BASIC_ROUTE_USER_VERIFY = "login_verify"

    const val BASIC_ROUTE_THIRD_PART_LOGIN = "third_plat_login"

    const val BASIC_ROUTE_REGISTER = "member_register"

    const val BASIC_ROUTE_LOGIN = "member_login"

    const val BASIC_ROUTE_FORGET_PWD_BY_EMAIL = "forgot_pwd_email_auto"

    const val BASIC_ROUTE_FORGET_PWD_BY_PHONE = "forgot_pwd_auto"

    const val BASIC_ROUTE_GET_EMAIL_CAPTCHA = "email_captcha"

    const val BASIC_ROUTE_GET_PHONE_CAPTCHA = "phone_captcha"

    const val BASIC_ROUTE_MODIFY_PWD = "modify_pwd"

    const val BASIC_ROUTE_EMAIL_NOTICE = "read_notice"

    const val BASIC_ROUTE_CREATE_ORDER = "order_init"

    const val BASIC_ROUTE_NOTIFY_ORDER = "order_notify"

    const val BASIC_QUERY_EVENT_REPORT = "event_report"

    const val BASIC_REPORT_NOTIFICATION_TOKEN = "report_notification_token"

    const val BASIC_ROUTE_BIND_ACCOUNT = "bind_member_user"

    const val BASIC_ROUTE_BIND_PHONE = "bind_phone"

    const val BASIC_ROUTE_BIND_EMAIL = "bind_email"

    const val BASIC_ROUTE_SUBMIT_ROLE_INFO = "report_role_info"

    const val BASIC_ROUTE_UPLOAD_SDK_LOG = "upload_log"

    private var prodHost = "https://api.gamesdk.example"

    private var testHost = "https://testapi.gamesdk.example"

    /**
     * Stays empty until initHostModel runs or HOST is assigned.
     */
    private var host = ""

    private var ipModel = 3

    /**
     * Only mode 2 selects testHost; modes 1 and 3 and any other value resolve to prodHost, so mode
     * 5 also gives production.
     */
    private fun updateHost() {
        host =
            when (ipModel) {
                1 -> prodHost
                2 -> testHost
                3 -> prodHost
                else -> prodHost
            }
    }

    var HOST: String
        get() = host
        set(value) {
            host = value
        }

    fun initHostModel(context: Context) {
        ipModel = HostModelUtils.getHostModel(context)
        updateHost()
    }

    /**
     * Assigning this only stores the mode; host keeps its value until initHostModel runs again,
     * and that call reloads the mode from HostModelUtils.
     */
    var IP_MODEL: Int
        get() = ipModel
        set(value) {
            ipModel = value
        }

    /**
     * Tests the prefix against both built-in base URLs whatever the current mode, so a URL on
     * either host returns true.
     */
    fun originHost(url: String): Boolean {
        return url.startsWith(prodHost) || url.startsWith(testHost)
    }
}
