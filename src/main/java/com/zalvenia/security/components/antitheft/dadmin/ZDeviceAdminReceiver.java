/*
 * Mirrors the system's device-admin state into SP: enabling sets the flag and disabling clears it,
 * so isDeviceAdmin reflects the last change.
 */
package com.zalvenia.security.components.antitheft.dadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvenia.security.helpers.MOD;
import com.zalvenia.security.helpers.SP;

/**
 * Device admin that lets pushed commands lock and wipe; keeps SP's device-admin flag in step.
 */
public class ZDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onEnabled(Context context, Intent intent) {
        // This can run before any activity has started, so the preferences are initialised here
        // first.
        MOD.init(context);
        SP.setDeviceAdmin(true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        MOD.init(context);
        SP.setDeviceAdmin(false);
    }
}
