/*
 * Reads per-game settings from "yyxx_comm.properties" through PropertiesUtils, passing the same
 * "yyxx_game" argument for every key, and turns each value into a typed result with a fixed
 * fallback. Every getter catches any exception, prints its stack trace and returns its default
 * instead. The default is "" for text keys, 1 for the language setting and false for the boolean
 * switches. simulateDeviceId is separate: it builds an identifier from Build fields and the clock
 * rather than from configuration.
 */
package cn.evmevex.eyuancomm.comm.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils

import cn.evmevex.support.PropertiesUtils
import cn.evmevex.support.encryption.Md5Utils

object ParamsUtils {

    @JvmStatic
    fun getAdjustAppId(context: Context): String {
        try {
            // A null or empty lookup skips the return and falls through to "", so the !! below
            // runs only after TextUtils.isEmpty has excluded null.
            val appId = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_ADJUST_APP_ID")
            if (!TextUtils.isEmpty(appId)) {
                return appId!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun getAdjustChannelToken(context: Context): String {
        try {
            val channelToken = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_ADJUST_CHANNEL_TOKEN")
            if (!TextUtils.isEmpty(channelToken)) {
                return channelToken!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun getChannelId(context: Context): String {
        try {
            val channelId = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_CHANNEL_ID")
            if (!TextUtils.isEmpty(channelId)) {
                return channelId!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun getGameCode(context: Context): String {
        try {
            val gameCode = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_GAME_CODE")
            if (!TextUtils.isEmpty(gameCode)) {
                return gameCode!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun getGcpCode(context: Context): String {
        try {
            val gcpCode = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_GCP_CODE")
            if (!TextUtils.isEmpty(gcpCode)) {
                return gcpCode!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun getLangEnv(context: Context): Int {
        try {
            val langEnv = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_LANG_ENV")
            if (!TextUtils.isEmpty(langEnv)) {
                // toInt throws NumberFormatException for non-numeric text. For example, "2"
                // returns 2, but "zh" or " 2" lands in the catch and yields the default 1.
                return langEnv!!.toInt()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A missing or blank key also gives 1, the same as unparsable text.
        return 1
    }

    @JvmStatic
    fun getTiktokAppId(context: Context): String {
        try {
            // This key is read without the YYXX_ prefix that the other keys use.
            val appId = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "TIKTOK_APP_ID")
            if (!TextUtils.isEmpty(appId)) {
                return appId!!
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 获取配置文件配置的属性值:该用户是否开启adjust追踪
     *
     * @return 该用户是否开启adjust追踪
     */
    fun getAdjustTrace(context: Context): Boolean {
        try {
            val value4Properties = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_ADJUST_TRACE")
            if (!TextUtils.isEmpty(value4Properties)) {
                // parseBoolean never throws and is case-insensitive. "true" or "TRUE" gives true,
                // while "yes", "1" or "on" silently give false.
                return java.lang.Boolean.parseBoolean(value4Properties)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 获取配置文件配置的属性值:该用户是否开启自动注册
     *
     * @return 该用户是否开启自动注册
     */
    fun getAutoReg(context: Context): Boolean {
        // Like the other boolean getters in this object, this one has no @JvmStatic, so Java
        // callers must go through ParamsUtils.INSTANCE.
        try {
            val autoReg = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_AUTO_REG")
            if (!TextUtils.isEmpty(autoReg)) {
                return java.lang.Boolean.parseBoolean(autoReg)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 获取配置文件配置的属性值:该用户是否开启dataPoint追踪
     *
     * @return 该用户是否开启dataPoint追踪
     */
    fun getDataPointTrace(context: Context): Boolean {
        try {
            val value4Properties = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_DATA_POINT_TRACE")
            if (!TextUtils.isEmpty(value4Properties)) {
                return java.lang.Boolean.parseBoolean(value4Properties)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 获取配置文件配置的属性值:该用户是否开启facebook追踪
     *
     * @return 该用户是否开启facebook追踪
     */
    fun getFacebookTrace(context: Context): Boolean {
        try {
            val value4Properties = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_FACEBOOK_TRACE")
            if (!TextUtils.isEmpty(value4Properties)) {
                return java.lang.Boolean.parseBoolean(value4Properties)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 获取配置文件配置的属性值:该用户是否开启firebase追踪
     *
     * @return 该用户是否开启firebase追踪
     */
    fun getFirebaseTrace(context: Context): Boolean {
        try {
            val value4Properties = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_FIREBASE_TRACE")
            if (!TextUtils.isEmpty(value4Properties)) {
                return java.lang.Boolean.parseBoolean(value4Properties)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * 获取配置文件配置的属性值:该用户是否开启tiktok追踪
     *
     * @return 该用户是否开启tiktok追踪
     */
    fun getTiktokTrace(context: Context): Boolean {
        try {
            val value4Properties = PropertiesUtils.getValue4Properties(context, "yyxx_comm.properties", "yyxx_game", "YYXX_TIKTOK_TRACE")
            if (!TextUtils.isEmpty(value4Properties)) {
                return java.lang.Boolean.parseBoolean(value4Properties)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun simulateDeviceId(): String {
        // The leading "" makes every + a string concatenation, so each Build field adds one digit,
        // its length mod 10, instead of being summed. The 13 fields give a 13-character string.
        // For example, BRAND "google" (length 6) adds "6", and MODEL "Pixel 7" (length 7) adds
        // "7".
        val buildDigits = ("" +
                Build.BOARD.length % 10 + Build.BRAND.length % 10 +
                Build.HARDWARE.length % 10 + Build.DEVICE.length % 10 +
                Build.DISPLAY.length % 10 + Build.HOST.length % 10 +
                Build.ID.length % 10 + Build.MANUFACTURER.length % 10 +
                Build.MODEL.length % 10 + Build.PRODUCT.length % 10 +
                Build.TAGS.length % 10 + Build.TYPE.length % 10 +
                Build.USER.length % 10)

        // Appending the current milliseconds makes the hashed input differ on each call, so one
        // device gets a different id every time unless the caller stores the first one.
        val longId = buildDigits + System.currentTimeMillis()
        val md5 = Md5Utils.encodeByMD5(longId)
        // The result is "sim" followed by whatever text Md5Utils.encodeByMD5 returns for the
        // combined string.
        return "sim$md5"
    }

}
