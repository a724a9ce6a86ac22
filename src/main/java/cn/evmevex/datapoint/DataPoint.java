/*
 * Public singleton entry point of the SDK. install creates a DataPointCore, but only in the app's
 * main process. Every other method forwards to the matching core method once a core exists, and
 * silently does nothing before install or in other processes.
 */
package cn.evmevex.datapoint;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.evmevex.support.AppUtils;

/**
 * 数据点
 */
public class DataPoint {

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and the JVM's
     * class initialization makes that creation thread-safe.
     */
    private static class DataPointHolder {
        private static final DataPoint instance = new DataPoint();
    }

    public static DataPoint getInstance() {
        return DataPoint.DataPointHolder.instance;
    }

    private DataPoint() {
    }

    private DataPointCore core = null;

    /**
     * The core is created only when the current process name equals the package name. A secondary
     * process such as "pkg:remote", or an unreadable name, leaves core null, so every call below
     * becomes a no-op there. Calling install again replaces the core and reruns native init and
     * cache setup.
     */
    public void install(Application context, ILogger logger) {
        final String processName = AppUtils.getProcessName(context);
        if (!TextUtils.isEmpty(processName) && processName.equals(context.getPackageName())) {
            core = new DataPointCore(context, logger);
        }
    }

    /**
     * 销毁
     */
    public void onDestroy(Context context) {
        if (core == null) {
            return;
        }
        core.release(context);
    }

    /**
     * 已获取设备标识
     */
    public void onDeviceIdRead(Context context, int idType, String deviceId) {
        if (core == null) {
            return;
        }
        core.setDeviceId(context, idType, deviceId);
    }

    /**
     * 已授予app隐私协议
     */
    public void onGrantedAgreement(Context context, boolean granted) {
        if (core == null) {
            return;
        }
        core.setAgreementGranted(context, granted);
    }

    public void onPause(Context context) {
        if (core == null) {
            return;
        }
        core.pause(context);
    }

    /**
     * 权限处理
     *
     * @param permission 权限
     */
    public void onRequestPermissions(Context context, String permission) {
        if (core == null) {
            return;
        }
        core.handlePermissions(context, permission);
    }

    public void onResume(Context context) {
        if (core == null) {
            return;
        }
        core.resume(context);
    }

    /**
     * 数据点-事件数据上报
     */
    public void record(final Context context, final EventData eventData) {
        // An event recorded before install, or outside the main process, is dropped rather than
        // cached.
        if (core == null) {
            return;
        }
        core.recordEvent(context, eventData);
    }

}
