/*
 * Stand-in for the insight Core SDK's CDC: only the power save mode, read from PowerManager.
 */
package com.umlaut.crowd.internal;

import android.content.Context;
import android.os.PowerManager;

import com.umlaut.crowd.enums.ThreeState;

public class CDC {
    public static ThreeState getPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return ThreeState.Unknown;
        }
        return pm.isPowerSaveMode() ? ThreeState.Enabled : ThreeState.Disabled;
    }
}
