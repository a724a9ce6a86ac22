/*
 * Maps a channel id string to a channel name and to a new channel SDK instance. Both mappings use
 * the same ids "1" to "5" in the same order, so adding a channel means editing both. For example,
 * "3" gives the name "huawei" and a ChannelSdkHuawei instance.
 */
package cn.evmevex.eyuancomm.impl

import cn.evmevex.eyuancomm.comm.internal.feature.IFeature
import cn.evmevex.eyuancomm.impl.channel.eyuangame.ChannelSdkEYuanGame
import cn.evmevex.eyuancomm.impl.channel.huawei.ChannelSdkHuawei
import cn.evmevex.eyuancomm.impl.channel.leidian.LeidianChannel
import cn.evmevex.eyuancomm.impl.channel.oppo.OppoChannel
import cn.evmevex.eyuancomm.impl.channel.vivo.VivoChannel
import kotlin.jvm.JvmStatic

object SdkGenerator {

    /**
     * 获取sdk 名称
     */
    @JvmStatic
    fun getSdkName(channelId: String): String {
        // Any id outside "1" to "5" yields an empty name.
        return when (channelId) {
            "1" -> "oppo"
            "2" -> "vivo"
            "3" -> "huawei"
            "4" -> "eyuangame"
            "5" -> "leidian"
            else -> ""
        }
    }


    /**
     * 根据ID 获取sdk 实例
     */
    fun getSdkInstance(channelId: String): IFeature? {
        // Each call constructs a new instance. An unmatched id returns null, which ImplSdkProxy
        // turns into no-op calls.
        return when(channelId) {
            "1" -> OppoChannel()
            "2" -> VivoChannel()
            "3" -> ChannelSdkHuawei()
            "4" -> ChannelSdkEYuanGame()
            "5" -> LeidianChannel()
            else -> null
        }
    }

}
