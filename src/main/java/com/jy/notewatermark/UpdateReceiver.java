/*
 * Routes two broadcasts: installer status results go to the Updater, and after this app's package
 * is replaced it handles any pending announcement and reschedules UpdateJob.
 */
package com.jy.notewatermark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Updater.ACTION_STATUS.equals(action)) {
            // A missing status extra defaults to STATUS_FAILURE.
            int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // Only a pending-user-action status carries a confirmation intent; other statuses pass
            // null.
            Intent confirm = status == PackageInstaller.STATUS_PENDING_USER_ACTION
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : null;
            Updater.get(context).status(status,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), confirm);
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            Updater updater = Updater.get(context);
            String announce = updater.replaced();
            // An empty string means nothing to announce; the scheduling below still runs.
            if (!announce.isEmpty()) {
                if (!ConfigActivity.visible()) {
                    UpdateJob.updated(context, announce);
                }
                updater.announce();
            }
            // Runs on every package replacement, using the Updater's auto setting.
            UpdateJob.schedule(context, updater.auto());
        }
    }
}
