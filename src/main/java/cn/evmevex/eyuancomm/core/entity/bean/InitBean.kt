/*
 * Holds the startup configuration built from a JSON string. The companion parse creates an
 * instance and fills in defaults first. It then copies each known key into its field when that key
 * is present. A key that is absent leaves its default. A JSONException stops the parsing, so
 * fields set before the error keep their parsed values and the rest keep their defaults.
 */
package cn.evmevex.eyuancomm.core.entity.bean

import android.text.TextUtils
import cn.evmevex.support.JsonUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The private constructor means instances come only from PARSER.parse, which assigns all three
 * lateinit configs before returning, so reading them on a parsed bean does not throw.
 */
class InitBean private constructor() {

    lateinit var noticeCfg: NoticeCfg
    lateinit var privacyCfg: PrivacyCfg
    lateinit var floatCfg: FloatConfig
    var rewardId: String = ""
    /**
     * Starts empty for each instance, and parse only appends to it, in array order.
     */
    val areaCodeList: MutableList<String> = mutableListOf()
    /**
     * True only when sdk_rn_cfg is exactly 1, so values such as 0 or 2 both give false.
     */
    var sdkRnCfg: Boolean = false
    var sdkUiCode: String = ""
    var userDelete: Int = 0
    var userDeleteLink: String = ""
    var fcmToken: String = ""

    /**
     * Lists only part of the fields. The sdk, user-delete and fcmToken values are left out.
     */
    override fun toString(): String {
        return "InitBean(noticeCfg=$noticeCfg, privacyCfg=$privacyCfg, floatCfg=$floatCfg, rewardId='$rewardId', areaCodeList=$areaCodeList)"
    }

    class NoticeCfg{

        var switchState: Int = 0

        var url: String = ""

        var showCount: Int = 0

        override fun toString(): String {
            return "NoticeCfg(switch=$switchState, url='$url', showCount=$showCount)"
        }
    }

    class PrivacyCfg {
        var switchState: Int = 0

        var url: String = ""

        override fun toString(): String {
            return "PrivacyCfg(switch=$switchState, url='$url')"
        }
    }

    companion object PARSER {

        /**
         * An empty input skips the try block and returns a bean holding only the defaults set just
         * below.
         */
        fun parse(json: String): InitBean {
            val initBean = InitBean()
            initBean.noticeCfg = NoticeCfg()
            initBean.privacyCfg = PrivacyCfg()
            // Parsing an empty object gives FloatConfig its default values, and a present
            // float_cfg replaces this whole object.
            initBean.floatCfg = FloatConfig.PARSER.parse(JSONObject())
            if (!TextUtils.isEmpty(json)) {
                try {
                    val root = JSONObject(json)
                    if (JsonUtils.hasJsonKey(root, "notice_cfg")) {
                        val obj = root.getJSONObject("notice_cfg")
                        if (JsonUtils.hasJsonKey(obj, "cfg_s")) {
                            // getInt throws JSONException on a value it cannot read as a number,
                            // which jumps to the catch and skips every key handled after this one.
                            initBean.noticeCfg.switchState = obj.getInt("cfg_s")
                        }
                        if (JsonUtils.hasJsonKey(obj, "line")) {
                            initBean.noticeCfg.url = obj.getString("line")
                        }
                        if (JsonUtils.hasJsonKey(obj, "show_count")) {
                            initBean.noticeCfg.showCount = obj.getInt("show_count")
                        }
                    }
                    if (JsonUtils.hasJsonKey(root, "privacy_cfg")) {
                        val obj: JSONObject = root.getJSONObject("privacy_cfg")
                        if (JsonUtils.hasJsonKey(obj, "cfg_s")) {
                            initBean.privacyCfg.switchState = obj.getInt("cfg_s")
                        }
                        if (JsonUtils.hasJsonKey(obj, "line")) {
                            initBean.privacyCfg.url = obj.getString("line")
                        }
                    }
                    if(JsonUtils.hasJsonKey(root, "float_cfg")){
                        val obj: JSONObject = root.getJSONObject("float_cfg")
                        initBean.floatCfg = FloatConfig.PARSER.parse(obj)
                    }
                    if (JsonUtils.hasJsonKey(root, "reward_id")) {
                        initBean.rewardId = root.getString("reward_id")
                    }
                    if (JsonUtils.hasJsonKey(root, "area_code_list")) {
                        val obj: JSONArray = root.getJSONArray("area_code_list")
                        val length = obj.length()
                        for (i in 0 until length) {
                            // Each element is stored as text, so the number 86 becomes "86".
                            initBean.areaCodeList.add(obj[i].toString())
                        }
                    }
                    if(JsonUtils.hasJsonKey(root, "sdk_rn_cfg")){
                        val rn = root.getInt("sdk_rn_cfg")
                        initBean.sdkRnCfg = (rn == 1)
                    }
                    if(JsonUtils.hasJsonKey(root, "sdk_ui_code")){
                        initBean.sdkUiCode = root.optString("sdk_ui_code","0")
                    }
                    if (JsonUtils.hasJsonKey(root, "user_delete")) {
                        // Unlike the getInt calls, the opt readers fall back to their default
                        // instead of throwing, so a bad value here does not end the parsing.
                        initBean.userDelete = root.optInt("user_delete", 0)
                    }
                    if (JsonUtils.hasJsonKey(root, "user_delete_link")) {
                        initBean.userDeleteLink = root.optString("user_delete_link", "")
                    }
                } catch (e: JSONException) {
                    // The error is only printed and not rethrown, so callers always get a bean,
                    // which may be partly filled.
                    e.printStackTrace()
                }
            }
            return initBean
        }
    }
}
