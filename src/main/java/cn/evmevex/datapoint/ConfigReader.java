/*
 * Reads two settings from datapoint_config.properties through PropertiesUtils: the base URL that
 * uploads are posted to, and whether each event name is reported only once.
 */
package cn.evmevex.datapoint;

import android.content.Context;
import android.text.TextUtils;

import cn.evmevex.support.PropertiesUtils;

class ConfigReader {

    /**
     * 获取基础url
     */
    public static String getBasicUrl(Context context) {
        // Any exception is printed and swallowed, so a missing or unreadable file gives an empty
        // base URL instead of a failure.
        try {
            String value = PropertiesUtils.getValue4Properties(context,
                    "datapoint_config.properties", "", "DP_BASIC_URL");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 是否仅首次上报
     */
    public static boolean isFirstRecord(Context context) {
        final String recordValue = PropertiesUtils.getValue4Properties(context,
                "datapoint_config.properties", "", "DP_FIRST_RECORD");
        // Empty or missing values give false, and Boolean.parseBoolean accepts only "true" in any
        // case, so "1" or "yes" also give false.
        return !TextUtils.isEmpty(recordValue) && Boolean.parseBoolean(recordValue);
    }

}
