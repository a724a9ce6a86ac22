/*
 * This is an eager singleton holding three MMKV stores. init initializes MMKV and opens the stores
 * by fixed ids; before that, every getter returns null. release closes all three, after which the
 * getters still return the same closed stores, so callers must not use them until init runs again.
 */
package cn.evmevex.eyuancomm.comm.utils;

import android.content.Context;

import com.tencent.mmkv.MMKV;

/**
 * The SDK's key-value stores: device ids, trace event flags and per-user data.
 */
public class MMKVManager {

    private static final MMKVManager instance = new MMKVManager();

    private MMKV deviceKV;
    private MMKV eventKV;
    private MMKV userKV;

    public static MMKVManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        MMKV.initialize(context);
        deviceKV = MMKV.mmkvWithID("eyuancomm_device");
        eventKV = MMKV.mmkvWithID("eyuancomm_event");
        userKV = MMKV.mmkvWithID("eyuancomm_user");
    }

    public MMKV getDeviceKV() {
        return deviceKV;
    }

    public MMKV getEventKV() {
        return eventKV;
    }

    public MMKV getUserKV() {
        return userKV;
    }

    public void release() {
        deviceKV.close();
        eventKV.close();
        userKV.close();
    }
}
