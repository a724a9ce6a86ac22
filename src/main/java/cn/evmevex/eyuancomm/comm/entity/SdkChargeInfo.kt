/*
 * Holds the data for one charge request as mutable properties: user, role, server, product, the CP
 * and channel order IDs, a signature, a notify address and two extension strings. Every property
 * starts empty or zero except payment, which starts at 1. The class implements Serializable, so
 * instances can be written out with Java serialization.
 */
package cn.evmevex.eyuancomm.comm.entity

import java.io.Serializable

/**
 * 类作用: 渠道充值信息
 */
 class SdkChargeInfo:Serializable {
    //用户ID
    var userId: String = ""
    //角色ID
    var roleId: String = ""
    //角色名称
    var roleName: String = ""
    //角色等级
    var roleLevel: String = ""
    //角色创建时间
    var roleCTime: Long = 0
    //服务器ID
    var serverId: String = ""
    //服务器名称
    var serverName: String = ""
    //充值金额
    var amount: Int=0
    //商品ID
    var productId: String = ""
    //商品名称
    var productName: String = ""
    //商品描述
    var productDesc: String = ""
    //cp订单id
    var cpOrderId: String = ""
    //渠道订单ID
    var orderId: String = ""
    //支付状态回调地址
    var channelNotifyUrl: String = ""
    //渠道扩展参数
    var channelExt: String = ""
    //CP扩展参数
    var cpExt: String = ""
    //cp 支付时间
    var cpPayTime: Long = 0
    //cp 支付签名
    var cpPaySign: String = ""
    //充值方式,默认为1
    var payment: Int=1
    //充值地址
    var payment_url:String=""

     /**
      * Builds a one-line description by concatenation, with string properties in single quotes and
      * numbers bare; payment and payment_url are not part of the text.
      */
     override fun toString(): String {
         return "SdkChargeInfo(userId='$userId'" +
                 ", roleId='$roleId'" +
                 ", roleName='$roleName'" +
                 ", roleLevel='$roleLevel'" +
                 ", roleCTime=$roleCTime" +
                 ", serverId='$serverId'" +
                 ", serverName='$serverName'" +
                 ", amount=$amount" +
                 ", productId='$productId'" +
                 ", productName='$productName'" +
                 ", productDesc='$productDesc'" +
                 ", cpOrderId='$cpOrderId'" +
                 ", orderId='$orderId'" +
                 ", channelNotifyUrl='$channelNotifyUrl'" +
                 ", channelExt='$channelExt'" +
                 ", cpExt='$cpExt'" +
                 ", cpPayTime=$cpPayTime" +
                 ", cpPaySign='$cpPaySign')"
     }
}
