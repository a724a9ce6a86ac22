/*
 * Turns the floating-menu JSON object into a FloatConfig with a global switch, three icon URLs and
 * one entry per menu item. PARSER.parse first gives every lateinit entry a default object, then
 * overwrites each field or entry whose key JsonUtils.hasJsonKey reports. Absent keys therefore
 * leave 0 and empty strings in place. Every item entry comes from LineConfig.parse except gm_cfg,
 * which ServiceConfig.parse reads so that its service URL is also picked up.
 */
package cn.evmevex.eyuancomm.core.entity.bean

import cn.evmevex.support.JsonUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * Floating menu configuration parsed from JSON.
 */
class FloatConfig {

    var switchState = 0

    var iconUrl: String = ""

    var leftIconUrl: String = ""

    var rightIconUrl: String = ""

    /**
     * These are lateinit: reading any entry on an instance not built by PARSER.parse throws
     * UninitializedPropertyAccessException.
     */
    lateinit var memberCfg: LineConfig

    lateinit var gifCfg: LineConfig

    lateinit var gmCfg: ServiceConfig

    lateinit var chargeCfg: LineConfig

    lateinit var inviteCfg: LineConfig

    lateinit var logoutCfg: LineConfig

    lateinit var emailCfg: LineConfig
    lateinit var saleCfg: LineConfig

    /**
     * Open so that ServiceConfig can extend it; an entry that lacks a key keeps switchState 0 and
     * an empty URL for it.
     */
    open class LineConfig {
        var switchState = 0

        var iconUrl: String = ""

        var url: String = ""

        companion object {
            @Throws(JSONException::class)
            fun parse(cfg: JSONObject): LineConfig {
                val lc = LineConfig()
                if (JsonUtils.hasJsonKey(cfg, "cfg_s")) {
                    // getInt throws JSONException when the value cannot be read as an int; per the
                    // @Throws, the exception propagates to the caller instead of producing a
                    // partial result.
                    lc.switchState = cfg.getInt("cfg_s")
                }
                if (JsonUtils.hasJsonKey(cfg, "icon_line")) {
                    lc.iconUrl = cfg.getString("icon_line")
                }
                if (JsonUtils.hasJsonKey(cfg, "line")) {
                    lc.url = cfg.getString("line")
                }
                return lc
            }
        }
    }

    class ServiceConfig : LineConfig() {

        var serviceUrl = ""

        companion object {
            @Throws(JSONException::class)
            fun parse(cfg: JSONObject): ServiceConfig {
                val sc = ServiceConfig()
                if (JsonUtils.hasJsonKey(cfg, "cfg_s")) {
                    sc.switchState = cfg.getInt("cfg_s")
                }
                if (JsonUtils.hasJsonKey(cfg, "icon_line")) {
                    sc.iconUrl = cfg.getString("icon_line")
                }
                if (JsonUtils.hasJsonKey(cfg, "line")) {
                    sc.url = cfg.getString("line")
                }
                if (JsonUtils.hasJsonKey(cfg, "service_line")) {
                    sc.serviceUrl = cfg.getString("service_line")
                }
                return sc
            }
        }
    }

    companion object PARSER {
        @Throws(JSONException::class)
        fun parse(floatCfg: JSONObject): FloatConfig {
            val f = FloatConfig()
            // Each entry gets a default first, so every lateinit field is set even when its key is
            // absent. For example, {"cfg_s":1,"member_cfg":{"line":"a"}} gives switchState 1,
            // memberCfg.url "a" with memberCfg.switchState 0, and a default gifCfg.
            f.memberCfg = LineConfig()
            f.gifCfg = LineConfig()
            f.gmCfg = ServiceConfig()

            f.chargeCfg = LineConfig()
            f.inviteCfg = LineConfig()
            f.logoutCfg = LineConfig()
            f.emailCfg = LineConfig()
            f.saleCfg = LineConfig()
            if (JsonUtils.hasJsonKey(floatCfg, "cfg_s")) {
                f.switchState = floatCfg.getInt("cfg_s")
            }
            if (JsonUtils.hasJsonKey(floatCfg, "float_icon_line")) {
                f.iconUrl = floatCfg.getString("float_icon_line")
            }

            if (JsonUtils.hasJsonKey(floatCfg, "float_icon_left_line")) {
                f.leftIconUrl = floatCfg.getString("float_icon_left_line")
            }
            if (JsonUtils.hasJsonKey(floatCfg, "float_icon_right_line")) {
                f.rightIconUrl = floatCfg.getString("float_icon_right_line")
            }
            if (JsonUtils.hasJsonKey(floatCfg, "member_cfg")) {
                // getJSONObject throws JSONException when the key holds something other than an
                // object, so one malformed entry fails the whole parse.
                f.memberCfg = LineConfig.parse(floatCfg.getJSONObject("member_cfg"))
            }
            if (JsonUtils.hasJsonKey(floatCfg, "gif_cfg")) {
                f.gifCfg = LineConfig.parse(floatCfg.getJSONObject("gif_cfg"))
            }
            if (JsonUtils.hasJsonKey(floatCfg, "gm_cfg")) {
                // Only gm_cfg is parsed as ServiceConfig, matching the field type; a service_line
                // key inside any other entry is not read.
                f.gmCfg = ServiceConfig.parse(floatCfg.getJSONObject("gm_cfg"))
            }
            if (JsonUtils.hasJsonKey(floatCfg, "charge_cfg")) {
                f.chargeCfg = LineConfig.parse(floatCfg.getJSONObject("charge_cfg"))
            }
            if (JsonUtils.hasJsonKey(floatCfg, "invite_cfg")) {
                f.inviteCfg = LineConfig.parse(floatCfg.getJSONObject("invite_cfg"))
            }
            if (JsonUtils.hasJsonKey(floatCfg, "logout_cfg")) {
                f.logoutCfg = LineConfig.parse(floatCfg.getJSONObject("logout_cfg"))
            }
            if (JsonUtils.hasJsonKey(floatCfg, "email_cfg")) {
                f.emailCfg = LineConfig.parse(floatCfg.getJSONObject("email_cfg"))
            }
            if (JsonUtils.hasJsonKey(floatCfg, "sale_cfg")) {
                f.saleCfg = LineConfig.parse(floatCfg.getJSONObject("sale_cfg"))
            }
            return f
        }
    }
}
