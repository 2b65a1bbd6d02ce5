/*
 * Stand-in for the insight Core SDK's AppUsageUtils: whether usage access is granted (the
 * GET_USAGE_STATS app-op) and whether the usage-access settings screen can be opened.
 */
package com.umlaut.crowd.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

public class AppUsageUtils {
    public static boolean isAppUsageStatsPermissionGranted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean canHandleAppUsagePermissionIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
