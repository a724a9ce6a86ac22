package cn.evmevex.eyuancomm.comm.entity

/*
 * APP和服务器请求返回数据结构
 */
data class ResultInfo (
        var code: Int = -1,     //结果码
        var msg: String = "",   //结果码附带消息
        var data: String = ""   //数据描述(为空时使用"")
)
