/*
 * init must run before any other use: it initializes MMKV, then opens both stores by fixed ids,
 * and until then both fields are null. release closes both stores, and only another init opens
 * them again.
 */
package cn.evmevex.datapoint;

import android.content.Context;

import com.tencent.mmkv.MMKV;

/**
 * Events already reported (event name -> true) and events waiting to be sent (event name -> EventData).
 */
class EventCache {

    static MMKV reported;
    static MMKV pending;

    static void init(Context context) {
        MMKV.initialize(context);
        reported = MMKV.mmkvWithID("datapoint_reported");
        pending = MMKV.mmkvWithID("datapoint_pending");
    }

    static void release() {
        reported.close();
        pending.close();
    }
}
