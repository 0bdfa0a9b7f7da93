/*
 * Stands in for AlarmManager in the clock tests, so the host clock never changes. setTime only
 * records its millis. setTimeZone passes through unless refuseZone is set. Robolectric calls reset
 * between tests, which clears both fields.
 */
package com.zalvidor.emdk.mxframework.mxclockcsp;

import android.app.AlarmManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlarmManager;

/** Records what reaches AlarmManager.setTime, and can refuse zone changes, as a failed setting. */
@Implements(AlarmManager.class)
public class ClockAlarmShadow extends ShadowAlarmManager {
    /**
     * Null until setTime runs after a reset.
     */
    static Long time;
    static boolean refuseZone;

    @Implementation
    protected void setTime(long millis) {
        time = millis;
    }

    @Implementation
    @Override
    protected void setTimeZone(String timeZone) {
        if (!refuseZone)
            super.setTimeZone(timeZone);
    }

    @Resetter
    public static void reset() {
        ShadowAlarmManager.reset();
        time = null;
        refuseZone = false;
    }
}
