/*
 * Carries one tracking event: name, parameter string, standard flag and alias, all starting empty
 * or false.
 */
package cn.evmevex.eyuancomm.comm.entity

/**
 * 类作用: 上报事件埋点信息
 */
class SdkEvent {
    //事件名称
    var eventName: String = ""
    //事件参数
    var eventParams: String = ""
    //是否标准事件(默认不是)
    var standard=false
    /**
     * 别名
     */
    var fbAliasName: String = ""

    /**
     * Strings are quoted; standard is not.
     */
    override fun toString(): String {
        return "SdkEvent(eventName='$eventName', eventParams='$eventParams', standard=$standard, fbAliasName='$fbAliasName')"
    }

}
