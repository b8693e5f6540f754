package com.jy.notewatermark;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Periodic update check and local notifications.
 * The job only runs when a network is available. A version is announced at most once.
 */
public final class UpdateJob extends JobService {

    /**
     * Used for scheduling, cancelling and the pending check. The job is persisted, so a different
     * value would leave the old job registered.
     */
    private static final int JOB_ID = 20_853;
    /** Notice that a newer release is available. */
    private static final int NOTICE_AVAILABLE = 1;
    /** Notice that an update has been installed. */
    private static final int NOTICE_UPDATED = 2;
    /**
     * The user's channel settings are tied to this id.
     */
    private static final String CHANNEL = "update";
    private static final long PERIOD_MS = 24L * 60 * 60 * 1000;

    /**
     * Registers or removes the daily update job.
     */
    static void schedule(Context context, boolean enable) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            return;
        }
        if (!enable) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // An existing job is left alone. Scheduling the same id again would replace it and restart
        // its period.
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        // A failure leaves no job and is not reported to the caller.
        try {
            scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, UpdateJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) {
            // Scheduling failures are ignored.
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Updater updater = Updater.get(this);
        // With automatic checks off, the job removes itself and reports no pending work.
        if (!updater.auto()) {
            schedule(this, false);
            return false;
        }
        // Returning true keeps the job open until the callback calls jobFinished.
        updater.checkThen(() -> {
            Updater.State s = updater.state();
            if (!s.newer) {
                // No newer release: drop any stale availability notice.
                cancelAvailable(this);
            } else if (s.phase == Updater.IDLE
                    && !updater.notified(s.release.tag)
                    // Do not interrupt someone who is already looking at the settings page.
                    && !ConfigActivity.visible()
                    && available(this, s.release)) {
                // Marked only after available() has posted. && short-circuits, so a notice held
                // back while the settings page is open or notifications are off is tried again on
                // the next run.
                updater.markNotified(s.release.tag);
            }
            // false requests no retry for this run. The periodic schedule continues.
            jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Reschedule when the job is stopped early.
        return true;
    }

    /** Posts, returning whether anything reached the user. */
    static boolean available(Context context, Release rel) {
        // false when notifications are off, so the caller does not record the version as
        // announced.
        NotificationManager mgr = channel(context);
        if (mgr == null) {
            return false;
        }
        // An empty summary falls back to the fixed text in both collapsed and expanded views.
        String summary = rel.summary();
        mgr.notify(NOTICE_AVAILABLE, builder(context)
                .setContentTitle(context.getString(R.string.update_notice_title, rel.version))
                .setContentText(summary.isEmpty() ? context.getString(R.string.update_notice_text) : summary)
                .setStyle(new Notification.BigTextStyle().bigText(summary.isEmpty()
                        ? context.getString(R.string.update_notice_text) : summary))
                .setContentIntent(open(context, false))
                .addAction(new Notification.Action.Builder(null,
                        context.getString(R.string.update_now), open(context, true)).build())
                .build());
        return true;
    }

    /**
     * Announces a finished update, replacing the availability notice.
     */
    static void updated(Context context, String version) {
        NotificationManager mgr = channel(context);
        if (mgr == null) {
            return;
        }
        // Replaces the availability notice rather than showing both.
        mgr.cancel(NOTICE_AVAILABLE);
        mgr.notify(NOTICE_UPDATED, builder(context)
                .setContentTitle(context.getString(R.string.update_done_title, version))
                .setContentText(context.getString(R.string.update_done_text))
                .setStyle(new Notification.BigTextStyle()
                        .bigText(context.getString(R.string.update_done_text)))
                .setContentIntent(open(context, false))
                .build());
    }

    /** Dismisses the availability notice. */
    static void cancelAvailable(Context context) {
        // Does not go through channel(), so it also works while notifications are off and never
        // creates the channel.
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr != null) {
            mgr.cancel(NOTICE_AVAILABLE);
        }
    }

    /**
     * Withdraws all notifications of this app.
     */
    static void clear(Context context) {
        // cancelAll removes every notification of the app, not only the two notices.
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr != null) {
            mgr.cancelAll();
        }
    }

    /** Creates the channel, or {@code null} when notifications are switched off wholesale. */
    private static NotificationManager channel(Context context) {
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr == null || !mgr.areNotificationsEnabled()) {
            return null;
        }
        // Creating with an existing id is a cheap no-op, so there is no first-run branch to keep in sync.
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                context.getString(R.string.update_channel), NotificationManager.IMPORTANCE_LOW);
        // Name and description come from resources on every call, so a language change reaches the
        // existing channel.
        ch.setDescription(context.getString(R.string.update_channel_detail));
        mgr.createNotificationChannel(ch);
        return mgr;
    }

    /** Common base of both notices. */
    private static Notification.Builder builder(Context context) {
        // Auto-cancel dismisses on tap. Alert-once keeps a re-post under the same id silent.
        return new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_update)
                .setColor(context.getColor(R.color.primary))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);
    }

    /** Opens the settings page; {@code check} also asks it to start the update. */
    private static PendingIntent open(Context context, boolean check) {
        Intent it = new Intent(context, ConfigActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("update", check);
        // Different request codes keep the two PendingIntents apart. Intents differing only in
        // extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite the other's
        // "update" extra.
        return PendingIntent.getActivity(context, check ? 1 : 0, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
