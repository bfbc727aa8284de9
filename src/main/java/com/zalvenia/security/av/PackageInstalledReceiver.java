/*
 * Handles a package-added broadcast: skips updates, resolves the new package's display label and
 * posts an auto-cancelling notification that opens MainActivity.
 */
package com.zalvenia.security.av;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;

import com.zalvenia.security.R;
import com.zalvenia.security.activities.MainActivity;
import com.zalvenia.security.helpers.MOD;

/**
 * Tells the user which app was just installed; a replaced (updated) package is not news.
 */
public class PackageInstalledReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_REPLACING is true when an existing app is being updated; a missing data URI leaves
        // no package name to report.
        if (intent.getData() == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))
            return;

        // The data URI has the form package:name, so the scheme-specific part is the package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        PackageManager pm = context.getPackageManager();
        // Stays the raw package name when the label lookup below fails.
        CharSequence label = packageName;
        try {
            label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            MOD.w("no label for %s", packageName);
        }

        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The package name's hashCode is the notification id, so each app gets its own
        // notification and a repeat install of the same package replaces it rather than stacking
        // another.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.new_app_installed, label))
                .setAutoCancel(true)
                .setContentIntent(open);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(packageName.hashCode(), builder.build());
    }
}
