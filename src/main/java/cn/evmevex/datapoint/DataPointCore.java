/*
 * Decides for each event whether to drop, cache or upload it. Events wait in EventCache.pending,
 * keyed by event name, until setDeviceId supplies a valid id. setDeviceId, resume and each later
 * recordEvent then flush that cache on a single-thread executor. A successful upload marks the
 * name in EventCache.reported, which blocks later events with the same name while firstRecord is
 * on.
 */
package cn.evmevex.datapoint;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

class DataPointCore {

    private final AtomicBoolean agreementGranted = new AtomicBoolean(false);
    private String deviceId = "";
    /**
     * -1 here and an empty deviceId both mean the device id is unknown, and events are cached
     * instead of sent.
     */
    private int idType = -1;
    private ExecutorService executor = null;
    private boolean firstRecord = true;
    /**
     * End of the current local day in epoch seconds, the reference point for expiring cached
     * events.
     */
    private long todayEndSeconds = 0;

    public DataPointCore(Application context, ILogger logger) {
        // Logger.logger is set first so that the later steps can log through the host's logger,
        // and native init runs before any setCommParam or invokeJob call.
        Logger.logger = logger;
        DataPointDrive.getInstance().initSdkDrive(context);
        EventCache.init(context);
        EventUploader.getInstance().baseUrl = ConfigReader.getBasicUrl(context);
        firstRecord = ConfigReader.isFirstRecord(context);
        executor = Executors.newSingleThreadExecutor();
        updateTodayEnd();
    }

    private void updateTodayEnd() {
        Calendar calendar = Calendar.getInstance();
        // For example, at 14:05 the calendar becomes 23:59:59.999 of the same day, and dividing by
        // 1000 keeps the 23:59:59 second.
        calendar.set(Calendar.MILLISECOND, 999);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        todayEndSeconds = calendar.getTimeInMillis() / 1000;
    }

    /**
     * 数据点-事件数据上报
     */
    public void recordEvent(final Context context, final EventData event) {
        // Pending entries are keyed by pn, so a second event with the same name overwrites a
        // cached one instead of queuing beside it.
        if (firstRecord
                && EventCache.reported.containsKey(event.pn)) {
            boolean hasReport = EventCache.reported.getBoolean(event.pn, false);
            if (hasReport) {
                Logger.e("event: " + event + ", 已存在上报记录, 拦截此次事件");
                return;
            }
        }
        if (idType == -1 || TextUtils.isEmpty(deviceId)) {
            EventCache.pending.encode(event.pn, event);
            Logger.e("event: " + event + ", 设备信息异常, 缓存此次事件");
            return;
        }
        // The flush only schedules work on the executor, while this event's upload starts on the
        // caller's thread, so the new event can be sent before older cached ones.
        uploadCachedEvents(context);
        uploadEvent(context, event);
    }

    public void handlePermissions(Context context, String permission) {
    }

    public void release(Context context) {
        EventCache.release();
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
        uploadCachedEvents(context);
    }

    public void setAgreementGranted(Context context, final boolean granted) {
        agreementGranted.set(granted);
    }

    public void setDeviceId(final Context context, final int idType, final String deviceId) {
        // The fields are assigned before validation, so an invalid id also clears an earlier valid
        // one, and later events go back to being cached.
        this.idType = idType;
        this.deviceId = deviceId;
        if (idType == -1 || TextUtils.isEmpty(deviceId)) {
            Logger.e("onDeviceIdRead error, idType: " + idType + ", deviceId: " + deviceId);
            return;
        }
        DataPointDrive.getInstance().setCommParam("id_type", String.valueOf(idType));
        DataPointDrive.getInstance().setCommParam("device_id", deviceId);
        uploadCachedEvents(context);
    }

    private void uploadCachedEvents(final Context context) {
        final String[] keys = EventCache.pending.allKeys();
        if (keys == null || keys.length <= 0) {
            return;
        }
        final Vector<EventData> events = new Vector<>();
        // 跨过零点后按当天重新计算结束时间
        updateTodayEnd();
        for (String key : keys) {
            final EventData event = EventCache.pending.decodeParcelable(key, EventData.class);
            if (event == null) {
                continue;
            }
            // Seconds from creation to the end of today. Only events created after 00:00:00 today
            // are kept: yesterday at 23:59:59 gives 86400, and today at 00:00:00 gives 86399, so
            // both are removed. A negative value means createTs lies after today's end.
            long time = todayEndSeconds - event.createTs;
            if (time < 0 || time >= 86399) {
                Logger.d("event: " + event + ", 缓存超时, 缓存该事件");
                EventCache.pending.remove(key);
                continue;
            }
            events.add(event);
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        // The worker gets a snapshot of the decoded events. Entries leave the pending cache only
        // when their upload succeeds, so a flush that runs again before replies arrive sends them
        // again.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (EventData event : events) {
                    DataPointCore.this.uploadEvent(context, event);
                }
            }
        });
    }

    /**
     * Posts a single event as a one-element array holding {pn, pv}. A non-empty pv must parse as a
     * JSON object, otherwise the JSONException re-caches the event. Putting a null pv leaves the
     * key out of the object.
     */
    private void uploadEvent(final Context context, final EventData event) {
        try {
            JSONObject json = new JSONObject();
            json.put("pn", event.pn);
            if (TextUtils.isEmpty(event.pv)) {
                json.put("pv", null);
            } else {
                json.put("pv", new JSONObject(event.pv));
            }
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(json);
            EventUploader.getInstance().postEvents(context, jsonArray, new ResponseCallback() {
                @Override
                public void onResult(ApiResult result) {
                    // Only code 0 counts as success. A failure re-caches the event only if its
                    // name is absent, so an existing entry keeps its original createTs, and that
                    // value still drives expiry.
                    if (result.code == 0) {
                        EventCache.reported.encode(event.pn, true);
                        EventCache.pending.remove(event.pn);
                        Logger.d("event: " + event + ", 上报成功");
                    } else {
                        Logger.e("event: " + event + ", 上报失败, 缓存此次事件");
                        if (!EventCache.pending.containsKey(event.pn)) {
                            EventCache.pending.encode(event.pn, event);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e("event: " + event + ", 上报发生异常, 缓存此次事件" + ", error: " + e.getMessage());
            if (!EventCache.pending.containsKey(event.pn)) {
                EventCache.pending.encode(event.pn, event);
            }
        }
    }

}
