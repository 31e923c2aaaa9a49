/*
 * Restarts two background services when an alarm broadcast with the expected action arrives.
 * onReceive checks the action, then asks each of the two running-service helpers whether its
 * service class is in the system's running-service list. It calls startService only for a service
 * that is missing. Both helpers use the same scan and differ only in the class name they compare.
 */
package org.selrivo.boot;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushService;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored; getAction() is dereferenced directly, so a broadcast
        // without an action throws here.
        if (intent.getAction().equals("com.elvorio.wsy.alarm.action")) {
            if (!isDaemonServiceRunning(context)) {
                Intent service = new Intent();
                service.setClass(context, DaemonService.class);
                context.startService(service);
            }

            // This check is independent of the daemon check above, so one broadcast may start
            // neither, either or both services.
            if (!isPushServiceRunning(context)) {
                Intent service = new Intent();
                service.setClass(context, PushService.class);
                context.startService(service);
            }
        }
    }

    /**
     *  判断是否服务启动
     * @param mContext     上下文信息
     * @return 服务是否启动
     */
    public boolean isPushServiceRunning(Context mContext) {
        boolean isRunning = false;

        if (mContext == null)
            return isRunning;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports. A null context has
        // already returned false above without querying.
        List<ActivityManager.RunningServiceInfo> svcList = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : svcList) {
            if (PushService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Same scan as isPushServiceRunning, but it matches DaemonService's fully qualified class
     * name.
     */
    public boolean isDaemonServiceRunning(Context mContext) {
        boolean isRunning = false;

        if (mContext == null)
            return isRunning;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> svcList = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : svcList) {
            if (DaemonService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
