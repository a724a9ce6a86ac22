/*
 * Loads an implementation class by name at runtime, builds one instance of it with a channel id,
 * and calls its public methods by name. createProxy must run first, because both call paths do
 * nothing while the class is unknown.
 */
package cn.evmevex.eyuancomm.comm.impl

import java.lang.reflect.Method

object ReflectiveProxy {

    /**
     * Cached after the first successful createProxy, so later calls return it and ignore their
     * channelId.
     */
    private var proxy: Any? = null
    private var proxyClass: Class<*>? = null

    fun createProxy(channelId: String): Any? {
        if (proxy != null) {
            return proxy
        }
        try {
            proxyClass = Class.forName("cn.evmevex.eyuancomm.impl.ImplSdkProxy")
            val constructor = proxyClass!!.getDeclaredConstructor(String::class.java)
            proxy = constructor.newInstance(channelId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return proxy
    }

    /**
     * getMethod finds public methods only, and types must match the parameter types exactly; any
     * lookup or invocation exception is printed and null is returned.
     */
    fun invokeMethod(
        methodName: String,
        types: Array<Class<*>>,
        values: Array<out Any?>
    ): Any? {
        try {
            if (proxyClass != null) {
                val method: Method = proxyClass!!.getMethod(methodName, *types)
                return method.invoke(proxy, *values)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun callMethod(
        methodName: String,
        types: Array<Class<*>>,
        values: Array<out Any?>
    ) {
        try {
            if (proxyClass != null) {
                val method: Method = proxyClass!!.getMethod(methodName, *types)
                method.invoke(proxy, *values)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
