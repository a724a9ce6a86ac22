/*
 * Builds JSON request bodies for SDK server routes and passes each one to VolleyRequest.post with
 * the caller's callback. Every method writes a route_path from Host plus route-specific fields
 * inside runCatching. If building fails, the callback gets ResultInfo with code -1 and the
 * exception message or a fixed fallback text, and no request is posted. The class is a singleton
 * reached through getInstance and keeps no state between calls.
 */
package cn.evmevex.eyuancomm.comm.network

import android.content.Context
import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.entity.ResultInfo
import cn.evmevex.eyuancomm.comm.entity.SdkChargeInfo
import cn.evmevex.eyuancomm.comm.entity.SdkLoginInfo
import cn.evmevex.eyuancomm.comm.entity.SdkRoleInfo
import org.json.JSONObject

class SdkRequest private constructor() {

    /**
     * On failure the callback fires here and post is skipped; on success the callback is handed to
     * post instead.
     */
    fun initSdk(context: Context, extObject: String, callback: (ResultInfo) -> Unit) {

        val sdkObject = JSONObject()

        runCatching {
            sdkObject.put("route_path", Host.BASIC_ROUTE_INIT_SDK)
            sdkObject.put("channel_init_ext", extObject)

        }.onFailure {
            it.printStackTrace()
            // TextUtils.isEmpty is true for null as well as for an empty string, so the else
            // branch only sees a non-empty message and the !! holds; a message of "" falls back to
            // the fixed text.
            val errorMsg = if (TextUtils.isEmpty(it.message)) "initialize sdk has some error" else it.message
            callback(ResultInfo(-1, errorMsg!!))

        }.onSuccess {
            VolleyRequest.post(context, sdkObject, callback)
        }
    }

    /**
     * Same shape as initSdk, but for login verification, and the channel string goes under
     * channel_ext.
     */
    fun userVerify(context: Context, extObject: String, callback: (ResultInfo) -> Unit) {

        val sdkObject = JSONObject()

        runCatching {
            sdkObject.put("route_path", Host.BASIC_ROUTE_USER_VERIFY)
            sdkObject.put("channel_ext", extObject)

        }.onFailure {
            it.printStackTrace()
            val errorMsg = if (TextUtils.isEmpty(it.message)) "verify user login has some error" else it.message
            callback(ResultInfo(-1, errorMsg!!))

        }.onSuccess {
            VolleyRequest.post(context, sdkObject, callback)
        }
    }

    /**
     * Flattens the charge info into order fields and adds the channel string as channel_ext.
     */
    fun createOrder(
        context: Context,
        extObject: String,
        chargeInfo: SdkChargeInfo,
        callback: (ResultInfo) -> Unit
    ) {

        val sdkObject = JSONObject()

        runCatching {
            sdkObject.put("route_path", Host.BASIC_ROUTE_CREATE_ORDER)
            // A null or empty chargeInfo.userId falls back to the id held by
            // SdkLoginInfo.instance. For example, userId "" with a stored id of 1001 sends uid
            // 1001.
            if (TextUtils.isEmpty(chargeInfo.userId)) {
                sdkObject.put("uid", SdkLoginInfo.instance.userId)
            } else {
                sdkObject.put("uid", chargeInfo.userId)
            }
            sdkObject.put("role_id", chargeInfo.roleId)
            sdkObject.put("role_name", chargeInfo.roleName)
            sdkObject.put("role_level", chargeInfo.roleLevel)
            sdkObject.put("role_ctime", chargeInfo.roleCTime)
            sdkObject.put("server_id", chargeInfo.serverId)
            sdkObject.put("server_name", chargeInfo.serverName)
            sdkObject.put("amount", chargeInfo.amount)
            sdkObject.put("product_id", chargeInfo.productId)
            sdkObject.put("product_name", chargeInfo.productName)
            sdkObject.put("product_desc", chargeInfo.productDesc)
            sdkObject.put("cp_order_id", chargeInfo.cpOrderId)
            sdkObject.put("cp_ext", chargeInfo.cpExt)
            sdkObject.put("channel_ext", extObject)

        }.onFailure {
            it.printStackTrace()
            val errorMsg = if (TextUtils.isEmpty(it.message)) "create order has some error" else it.message
            callback(ResultInfo(-1, errorMsg!!))

        }.onSuccess {
            VolleyRequest.post(context, sdkObject, callback)
        }
    }

    /**
     * Adds route_path to the caller's own object, not a copy, so the passed JSONObject is changed
     * and any existing route_path is replaced.
     */
    fun notifyOrder(context: Context, jsonObject: JSONObject, callback: (ResultInfo) -> Unit) {

        runCatching {
            jsonObject.put("route_path", Host.BASIC_ROUTE_NOTIFY_ORDER)

        }.onFailure {
            it.printStackTrace()
            val errorMsg = if (TextUtils.isEmpty(it.message)) "notify order has some error" else it.message
            callback(ResultInfo(-1, errorMsg!!))

        }.onSuccess {
            VolleyRequest.post(context, jsonObject, callback)
        }
    }

    /**
     * Sends only the route and uid; the uid is used as given, with no fallback to a stored id.
     */
    fun queryEventReport(context: Context, uid: String, callback: (ResultInfo) -> Unit) {

        val sdkObject = JSONObject()

        runCatching {
            sdkObject.put("route_path", Host.BASIC_QUERY_EVENT_REPORT)
            sdkObject.put("uid", uid)

        }.onFailure {
            it.printStackTrace()
            val errorMsg = if (TextUtils.isEmpty(it.message)) "query event error" else it.message
            callback(ResultInfo(-1, errorMsg!!))

        }.onSuccess {
            VolleyRequest.post(context, sdkObject, callback)
        }
    }

    /**
     * timing is sent as report_role_type as given, and uid comes straight from roleInfo, without
     * the fallback that createOrder uses.
     */
    fun submitRoleData(
        context: Context,
        roleInfo: SdkRoleInfo,
        timing: String,
        callback: (ResultInfo) -> Unit
    ) {

        val sdkObject = JSONObject()

        runCatching {
            sdkObject.put("route_path", Host.BASIC_ROUTE_SUBMIT_ROLE_INFO)
            sdkObject.put("report_role_type", timing)
            sdkObject.put("uid", roleInfo.userId)
            sdkObject.put("role_id", roleInfo.roleId)
            sdkObject.put("role_name", roleInfo.roleName)
            sdkObject.put("role_level", roleInfo.roleLevel)
            sdkObject.put("role_power", roleInfo.rolePower)
            sdkObject.put("role_gold", roleInfo.roleGold)
            sdkObject.put("role_change", roleInfo.roleChange)
            sdkObject.put("role_ctime", roleInfo.roleCTime)
            sdkObject.put("party_id", roleInfo.partyId)
            sdkObject.put("party_name", roleInfo.partyName)
            sdkObject.put("server_id", roleInfo.serverId)
            sdkObject.put("server_name", roleInfo.serverName)
            sdkObject.put("vip_level", roleInfo.vipLevel)

        }.onFailure {
            it.printStackTrace()
            val errorMsg = if (TextUtils.isEmpty(it.message)) "submit role data has some error" else it.message
            callback(ResultInfo(-1, errorMsg!!))

        }.onSuccess {
            VolleyRequest.post(context, sdkObject, callback)
        }
    }

    companion object {

        /**
         * Holder object that defers construction until getInstance first reads it; class
         * initialization creates the instance once.
         */
        private object SingletonHolder {
            val instance = SdkRequest()
        }

        @JvmStatic
        fun getInstance(): SdkRequest {
            return SingletonHolder.instance
        }
    }
}
