/*
 * Stand-in for the insight Core SDK's ProcessUtils: tells whether the running process is the
 * app's main process, whose name equals the package name.
 */
package com.umlaut.crowd.utils;

import android.app.Application;
import android.content.Context;

public class ProcessUtils {
    public static boolean processEqualsPackageName(Context context) {
        return context.getPackageName().equals(Application.getProcessName());
    }
}
