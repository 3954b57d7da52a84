/*
 * Hook for custom code when a kiosk activity receives a new intent or resumes.
 */
package com.velrotor.reader.activityhelper;

import android.content.Intent;

import com.velrotor.reader.KioskActivity;

public interface KioskCustomHandler {
    public void handleNewIntent(KioskActivity kioskActivity, Intent intent);

    public void onResume(KioskActivity kioskActivity);
}
