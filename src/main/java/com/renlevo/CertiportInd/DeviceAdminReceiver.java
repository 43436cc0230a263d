/*
 * Receives device-admin callbacks for this app. MainActivity uses its component name to put its
 * own package on the lock task allow list, and the system then calls the two hooks below on entry
 * and exit. Each hook logs the change and shows a short toast.
 */
package com.renlevo.CertiportInd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Reports when the application enters or leaves lock task mode
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    private static final String TAG = "DeviceAdminReceiver";

    /**
     * Builds the name from the application context, so callers may pass any context.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) {
        Log.d(TAG, "entering lock task");
        Toast.makeText(context, "App is now locked", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLockTaskModeExiting(Context context, Intent intent) {
        Log.d(TAG, "exiting lock task");
        Toast.makeText(context, "App is now unlocked",
                Toast.LENGTH_SHORT).show();
    }
}
