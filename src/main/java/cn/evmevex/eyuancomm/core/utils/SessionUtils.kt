/*
 * Keeps the list of remembered login sessions as one JSON string in the MMKV user store, as an
 * object whose "info" array holds one entry per session. Every public call reloads and reparses
 * that string, so no list is held in memory between calls. Saving puts the given session at the
 * front and removing drops one by user id; both rewrite the whole value under the same key that
 * loading reads. The two writers are synchronized on the singleton instance, while the readers are
 * not.
 */
package cn.evmevex.eyuancomm.core.utils

import android.text.TextUtils
import cn.evmevex.eyuancomm.comm.network.Host
import cn.evmevex.eyuancomm.comm.utils.Logger
import cn.evmevex.eyuancomm.comm.utils.MMKVManager
import cn.evmevex.eyuancomm.core.entity.Session
import cn.evmevex.support.JsonUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SessionUtils private constructor() {

    companion object {
        /**
         * Lazily created once under a lock; the private constructor makes this the only way to get
         * an instance.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { SessionUtils() }
    }

    /**
     * 获取缓存的登录信息
     */
    private fun loadSessions(): MutableList<Session> {
        // Host.IP_MODEL 2 selects the "test" key and every other value selects "online";
        // saveSession and removeSession repeat this mapping, so reads and writes use the same key.
        val fileName =  when(Host.IP_MODEL) {
            2 -> "test"
            else -> "online"
        }

        val userInfo = MMKVManager.getInstance().getUserKV().decodeString(fileName)
        return if (!TextUtils.isEmpty(userInfo)) {
            parseSessions(userInfo!!)
        } else {
            mutableListOf()
        }
    }

    /**
     * 获取最后登录用户的信息
     */
    fun getLastSession(): Session? {
        val mutableList = loadSessions()
        if (mutableList.size == 0) {
            return null
        }

        // Index 0 is the most recently saved session, because saveSession always inserts at the
        // front.
        val session = mutableList[0]
        Logger.d("最后登录的用户信息:${session.userId}")

        return session
    }

    /**
     * 获取最近的登录用户（超过三个时只取前三个登录类型为4的账号）
     */
    fun getRecentSessions(): MutableList<Session> {
        val mutableList = loadSessions()
        if (mutableList.size == 0) {
            return mutableListOf()
        }

        // With three or fewer sessions, all are returned whatever their type; with more, only
        // type-4 ones are kept, up to three. Example: types [1,4,2,4,4,4] give the 2nd, 4th and
        // 5th entries, and [1,2,3,5,6] give an empty list.
        return if (mutableList.size > 3) {
            val newMutableList = mutableListOf<Session>()
            for (session in mutableList) {
                if (session.loginType == 4) {
                    newMutableList.add(session)
                }
                if (newMutableList.size == 3) {
                    break
                }
            }
            return newMutableList
        } else {
            return mutableList
        }
    }

    /**
     * 将登录信息写入缓存
     * @param currentSession 当前登录的信息
     */
    @Synchronized
    fun saveSession(currentSession:Session) {
        val sessions = loadSessions()
        if (sessions.size > 0) {
            var replaced = false

            for (session in sessions) {
                if (currentSession.userId == session.userId) {
                    // The break right after changing the list ends the iteration before the
                    // iterator is used again. Example: [A, B, C] saved with a new B becomes [B, A,
                    // C].
                    sessions.remove(session)
                    sessions.add(0, currentSession)
                    replaced = true
                    break
                }
            }

            if (!replaced) {
                sessions.add(0, currentSession)
            }
        } else {
            sessions.add(currentSession)
        }

        val jsonArray = JSONArray()
        val jsonObject = JSONObject()
        sessions.forEach {
            jsonArray.put(it.toJson())
        }

        try {
            // The "info" wrapper is what parseSessions requires; without it a later load yields an
            // empty list.
            jsonObject.put("info", jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val fileName =  when(Host.IP_MODEL) {
            2 -> "test"
            3 -> "online"
            else -> "online"
        }


        MMKVManager.getInstance().getUserKV().encode(fileName, jsonObject.toString())
    }


    private fun parseSessions(userInfo:String): MutableList<Session> {
        if (TextUtils.isEmpty(userInfo)) {
            return mutableListOf()
        }

        // 缓存内容含有密码，只记录长度
        Logger.d("文件读出来:${userInfo.length}")

        val sessions = mutableListOf<Session>()

        try {
            val jsonObject = JSONObject(userInfo)

            // A missing "info" key, like any JSONException below, yields an empty list rather than
            // a partial one.
            if(!JsonUtils.hasJsonKey(jsonObject, "info")) {
                return mutableListOf()
            }

            val jsonArray = jsonObject.getJSONArray("info")
            val length = jsonArray.length()

            for (index in 0 until length) {
                val session = Session()
                val entry = jsonArray.getJSONObject(index)

                // Absent fields keep whatever defaults Session() gives them.
                if (JsonUtils.hasJsonKey(entry, "uid"))  {
                    session.userId = entry.getString("uid")
                }
                if (JsonUtils.hasJsonKey(entry, "uname")) {
                    session.userName = entry.getString("uname")
                }
                if (JsonUtils.hasJsonKey(entry, "pwd")) {
                    session.pwd = entry.getString("pwd")
                }
                if (JsonUtils.hasJsonKey(entry, "login_type")) {
                    session.loginType = entry.getInt("login_type")
                }

                sessions.add(session)
            }

            return sessions
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return mutableListOf()
    }

    /**
     * 删除指定用户的登录信息
     */
    @Synchronized
    fun removeSession(userId: String) {
        val sessions = loadSessions()
        if (sessions.size == 0) {
            return
        }

        var currentSession: Session? = null
        for (session in sessions) {
            if (session.userId == userId) {
                currentSession = session
                break
            }
        }

        // When no session matches, the list is written back unchanged.
        currentSession?.let {
            sessions.remove(it)
        }

        val jsonArray = JSONArray()
        val jsonObject = JSONObject()
        sessions.forEach {
            Logger.d(it.userId)
            jsonArray.put(it.toJson())
        }

        try {
            jsonObject.put("info", jsonArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        Logger.d("写入用户信息:${jsonArray.length()}")
        val fileName =  when(Host.IP_MODEL) {
            2 -> "test"
            3 -> "online"
            else -> "online"
        }

        MMKVManager.getInstance().getUserKV().encode(fileName, jsonObject.toString())
    }
}
