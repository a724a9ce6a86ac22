package cn.evmevex.eyuancomm

/**
 * Constants only; VERSION_NAME and SERVER_VERSION are separate strings and may differ.
 */
object Version {
    
    /**
     * SDK 版本号
     */
    const val VERSION_NAME = "1.4.7"
    
    /**
     * SDK 版本代号
     */
    const val VERSION_CODE = 134
    
    /**
     * SDK 服务端接口版本
     */
    const val SERVER_VERSION = "1.4.7"
}
