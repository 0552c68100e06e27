/*
 * Routes broadcasts: a change in exact-alarm permission notifies a running service when exact
 * alarms are allowed, and any other broadcast starts the service.
 */
package com.ralbenex.mp;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NeutronMPAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null && "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(intent.getAction())) {
            NeutronMPService service = NeutronMP.getService();
            if (service != null) {
                AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                boolean state = true;
                // Below Android S no check exists, so the permission counts as granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) state = manager.canScheduleExactAlarms();
                if (state) service.onExactAlarmPermissionGranted();
            }
        } else {
            Intent servIntent = new Intent(context, NeutronMPService.class);
            // From Android O a background start must be a foreground service start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(servIntent);
            else context.startService(servIntent);
        }
    }
}
