/*
 * JNI bridge to the native "datapoint" library, loaded once when the class initializes;
 * DataPointCore calls initSdkDrive and setCommParam, and RequestSender calls invokeJob.
 */
package cn.evmevex.datapoint;

import android.content.Context;

class DataPointDrive {

    static {
        System.loadLibrary("datapoint");
    }

    private DataPointDrive() {
    }

    private static class DataPointDriveHolder {
        private static final DataPointDrive instance = new DataPointDrive();
    }

    public static DataPointDrive getInstance() {
        return DataPointDrive.DataPointDriveHolder.instance;
    }

    public native void initSdkDrive(Context context);

    public native void setCommParam(String key, String value);

    public native String invokeJob(String accessKey, String bodyJson);

}
