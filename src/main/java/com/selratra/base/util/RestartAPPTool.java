/*
 * Schedules the package's own launch intent through a one-shot alarm delayMillis from now, then
 * kills the current process at once. Nothing after this call runs, and the alarm starts the app
 * again.
 */
package com.selratra.base.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

/** Restarts the app: its launch is scheduled after a delay, then this process ends. */
public class RestartAPPTool {

    public static void restartAPP(Context context, long delayMillis) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC counts in wall-clock time and does not wake the device.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, restartIntent);
        Process.killProcess(Process.myPid());
    }
}
