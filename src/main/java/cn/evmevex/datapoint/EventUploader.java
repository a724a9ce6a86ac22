/*
 * Singleton that wraps a batch of event objects as {"row": count, "data": array} and posts it to
 * baseUrl plus "/event-record" through RequestSender. DataPointCore sets baseUrl once, at
 * construction.
 */
package cn.evmevex.datapoint;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

class EventUploader {

    private static class EventUploaderHolder {
        private static final EventUploader instance = new EventUploader();
    }

    public static EventUploader getInstance() {
        return EventUploader.EventUploaderHolder.instance;
    }

    private EventUploader() {
    }

    public String baseUrl = "";

    //数据点-事件数据上报
    public void postEvents(Context context, JSONArray dataJsonArray, ResponseCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("row", dataJsonArray.length());
            jsonObject.put("data", dataJsonArray);
            RequestSender.post(context, baseUrl + "/event-record", jsonObject, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
