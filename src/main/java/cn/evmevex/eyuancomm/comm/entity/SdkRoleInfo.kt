/*
 * Holds the details of one game role as mutable fields, all strings except the numeric creation
 * time. partyId and partyName stay empty when the role has no party.
 */
package cn.evmevex.eyuancomm.comm.entity

/**
 * 类作用: 角色信息
 */
 class SdkRoleInfo {
    //用户ID
    var userId: String = ""
    //角色ID
    var roleId: String = ""
    //角色名称
    var roleName: String = ""
    //角色等级
    var roleLevel: String = ""
    //角色战力
    var rolePower: String = ""
    //角色创建时间
    var roleCTime: Long = 0
    //拥有货币
    var roleGold: String = ""
    //转换货币
    var roleChange: String = ""
    //帮派ID，若无帮派，传空
    var partyId: String = ""
    //帮派名称，若无帮派，传空
    var partyName: String = ""
    //服务器ID
    var serverId: String = ""
    //服务器名称
    var serverName: String = ""

    /**
     * vip等级
     */
    var vipLevel: String = ""

     /**
      * Joins all thirteen properties, with roleCTime placed before rolePower, which is not their
      * declared order.
      */
     override fun toString(): String {
         return "SdkRoleInfo(" +
                 "userId='$userId'" +
                 ", roleId='$roleId'" +
                 ", roleName='$roleName'" +
                 ", roleLevel='$roleLevel'" +
                 ", roleCTime=$roleCTime" +
                 ", rolePower='$rolePower'" +
                 ", roleGold='$roleGold'" +
                 ", roleChange='$roleChange'" +
                 ", partyId='$partyId'" +
                 ", partyName='$partyName'" +
                 ", serverId='$serverId'" +
                 ", serverName='$serverName'" +
                 ", vipLevel='$vipLevel')"
     }
}
