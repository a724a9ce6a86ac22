package cn.evmevex.eyuancomm.impl.channel.huawei.floatview

/**
 * @desc 浮标功能
 */
enum class FloatFeature {
    /**
     * 切换账号功能
     */
    FEATURE_SWITCH,

    /**
     * 账号关联功能
     */
    FEATURE_LINK,

    /**
     * 隐藏浮标功能
     */
    FEATURE_CLOSE
}
