package cn.evmevex.eyuancomm.core.entity

/**
 * 悬浮球功能类别
 *
 */
enum class FloatFeature {
    //会员
    FEATURE_MEMBER,
    //福利礼包
    FEATURE_GIF,

    //GM客服
    FEATURE_GM,

    //绑定邮箱
    FEATURE_EMAIL,

    //充值
    FEATURE_CHARGE,

    //领取邀请码
    FEATURE_INVITE,

    //退出登录
    FEATURE_LOGOUT
}
