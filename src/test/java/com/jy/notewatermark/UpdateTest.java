/*
 * Drives the updater through the settings screen, the background job and the package-replaced
 * broadcast, with ReleaseServer serving release files and shadowing the package installer. Each
 * test starts with the server reset and install permission withheld. Tests wait on updater state
 * through ReleaseServer.await, then check screen text, notifications, scheduled jobs and
 * preferences against string resources. settle and runJob let a test wait until queued updater
 * work or a job run has finished before asserting.
 */
package com.jy.notewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** The updater through the screen, the job and the receiver, against the local release server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReleaseServer.Installer.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The updater's preferences, which tests seed and read through the keys checked, pending and
     * pendingVersion.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Updater.PREFS, 0);
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);

    @Before
    public void fresh() throws Exception {
        ReleaseServer.start();
        ReleaseServer.restart();
        // Withheld permission makes any update stop at the PERMISSION phase until a test grants
        // it.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    private Updater.State state() {
        return Updater.get(app).state();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until every task given to the updater so far has run. */
    private void settle() throws Exception {
        // checkThen runs the callback once earlier work is done; the latch fails the test after
        // ten seconds, and the last wait covers a check still marked as running.
        CountDownLatch done = new CountDownLatch(1);
        Updater.get(app).checkThen(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ReleaseServer.await(() -> !state().checking);
    }

    private ConfigActivity open() throws Exception {
        ConfigActivity screen = Robolectric.setupActivity(ConfigActivity.class);
        // Settling here lets work started by the screen finish before its views are read.
        settle();
        return screen;
    }

    private List<Notification> runJob() throws Exception {
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        // The job gets null params, and the test waits until the shadow reports it finished; the
        // returned list holds every notification still active, so a caller cancels old ones when
        // it wants only new ones.
        job.onStartJob(null);
        ReleaseServer.await(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(notices).getAllNotifications();
    }

    @Test
    public void versionCardTellsWhatTheChecksFound() throws Exception {
        // The first source answers 500 and the second serves a release tagged 2-1.1, shown as
        // version 1.1; module.json is hit twice.
        ReleaseServer.serve("/module.json", 500, new byte[0]);
        ReleaseServer.serve("/latest.json", 200, ("{\"tag_name\":\"2-1.1\",\"body\":\"- 导出\",\"assets\":[{\"name\":\"a.apk\","
                + "\"browser_download_url\":\"" + ReleaseServer.url("/app.apk") + "\",\"size\":5}]}").getBytes("UTF-8"));
        ConfigActivity screen = Robolectric.setupActivity(ConfigActivity.class);
        ReleaseServer.await(() -> state().checkedAt > 0);
        assertEquals(app.getString(R.string.version_newer, "1.1"), text(screen, R.id.versionText));
        assertEquals(app.getString(R.string.checked_now), text(screen, R.id.versionDetail));
        assertEquals(2, ReleaseServer.hits("/module.json"));

        // With both sources failing, a manual check shows the failed state, and the detail starts
        // with the first source's HTTP 500 rather than the later 404.
        ReleaseServer.serve("/latest.json", 404, new byte[0]);
        screen.findViewById(R.id.versionAction).performClick();
        ReleaseServer.await(() -> !state().checkError.isEmpty());
        assertEquals(2, ReleaseServer.hits("/latest.json"));
        assertEquals(app.getString(R.string.version_failed), text(screen, R.id.versionText));
        assertTrue(text(screen, R.id.versionDetail).startsWith(app.getString(R.string.update_error_http, 500)));
    }

    @Test
    public void uncheckedChecksWaitTheirTurn() throws Exception {
        ReleaseServer.offer(app, 1, "1.0");
        // check(false) is given a last check 30 and then 61 minutes old, and each asserted
        // module.json count tells whether that check fetched.
        prefs.edit().putLong("checked", System.currentTimeMillis() - 30 * 60_000).commit();
        Updater.get(app).check(false);
        settle();
        assertEquals(1, ReleaseServer.hits("/module.json"));
        prefs.edit().putLong("checked", System.currentTimeMillis() - 61 * 60_000).commit();
        ReleaseServer.restart();
        Updater.get(app).check(false);
        settle();
        assertEquals(3, ReleaseServer.hits("/module.json"));
        ReleaseServer.restart();
        Updater.get(app).setAuto(false);
        Updater.get(app).check(false);
        settle();
        assertEquals(4, ReleaseServer.hits("/module.json"));
    }

    @Test
    public void updateDownloadsAsksAndInstalls() throws Exception {
        ReleaseServer.offer(app, 2, "1.1");
        // Slowing the download leaves time to read progress and press cancel.
        ReleaseServer.slowMs = 40;
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity screen = controller.get();
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.updateCard).getVisibility());
        assertEquals(app.getString(R.string.update_available, "1.1"), text(screen, R.id.updateTitle));
        screen.findViewById(R.id.updateAction).performClick();
        ReleaseServer.await(() -> state().done > 0);
        // Only the first four characters are compared, because the rest varies with progress.
        assertTrue(text(screen, R.id.updateStatus).startsWith(app.getString(R.string.update_downloading, 0).substring(0, 4)));
        assertEquals(app.getString(R.string.update_cancel), text(screen, R.id.updateAction));
        screen.findViewById(R.id.updateAction).performClick();
        ReleaseServer.await(() -> state().phase == Updater.IDLE);
        assertEquals(app.getString(R.string.update_cancelled), text(screen, R.id.updateStatus));

        ReleaseServer.slowMs = 0;
        screen.findViewById(R.id.updateAction).performClick();
        // Since setup withheld the permission, this press downloads up to PERMISSION, and the next
        // one opens the unknown-sources settings.
        ReleaseServer.await(() -> state().phase == Updater.PERMISSION);
        assertEquals(app.getString(R.string.update_permission), text(screen, R.id.updateStatus));
        screen.findViewById(R.id.updateAction).performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming after the grant lets the update run on until the install session is
        // committed.
        controller.pause().resume();
        ReleaseServer.await(() -> ReleaseServer.Installer.committed != null);
        assertEquals(app.getString(R.string.update_installing), text(screen, R.id.updateStatus));
        Intent prompt = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action must start the installer's confirmation intent from the screen.
        // Success then returns to IDLE and clears pending. A later conflict report still shows its
        // error with a retry action.
        ReleaseServer.Installer.report(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt);
        ReleaseServer.await(() -> prompt.equals(shadowOf(screen).peekNextStartedActivity()));
        ReleaseServer.Installer.report(PackageInstaller.STATUS_SUCCESS, null);
        ReleaseServer.await(() -> state().phase == Updater.IDLE);
        assertEquals("", state().failure);
        assertFalse(prefs.contains("pending"));
        ReleaseServer.Installer.report(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        ReleaseServer.await(() -> !state().failure.isEmpty());
        assertEquals(app.getString(R.string.update_error_conflict), text(screen, R.id.updateStatus));
        assertEquals(app.getString(R.string.update_retry), text(screen, R.id.updateAction));
    }

    @Test
    public void downloadsThatDoNotMatchTheReleaseFail() throws Exception {
        byte[] apk = ReleaseServer.offer(app, 2, "1.1");
        // Granting up front lets every case reach the checks on the downloaded file.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SigningInfo stranger = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(stranger)).setSignatures(new Signature[]{new Signature("0102")});
        // Each row gives the served bytes, the version code and package the archive reads as, its
        // signing info and the expected error. One extra byte, one missing byte, another package,
        // version 3 against the offered 2, and a foreign signature each fail with their own error.
        Object[][] cases = {
                {java.util.Arrays.copyOf(apk, apk.length + 1), 2L, app.getPackageName(), null, R.string.update_error_mismatch},
                {java.util.Arrays.copyOf(apk, apk.length - 1), 2L, app.getPackageName(), null, R.string.update_error_incomplete},
                {apk, 2L, "com.example.other", null, R.string.update_error_not_ours},
                {apk, 3L, app.getPackageName(), null, R.string.update_error_mismatch},
                {apk, 2L, app.getPackageName(), stranger, R.string.update_error_signature}};
        Updater updater = Updater.get(app);
        settle();
        for (Object[] c : cases) {
            ReleaseServer.serve("/app.apk", 200, (byte[]) c[0]);
            // The PackageInfo from ReleaseServer.reads is edited in place with the row's version
            // code and signing info before the update runs.
            PackageInfo read = ReleaseServer.reads(app, 2, (String) c[2]);
            read.setLongVersionCode((Long) c[1]);
            read.signingInfo = (SigningInfo) c[3];
            updater.update();
            settle();
            assertEquals(app.getString((Integer) c[4]), state().failure);
        }
    }

    @Test
    public void releaseNotesSheet() throws Exception {
        ReleaseServer.offer(app, 2, "1.1");
        ConfigActivity screen = open();
        screen.findViewById(R.id.updateNotes).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sheet_title, "1.1"), ((TextView) sheet.findViewById(R.id.sheetTitle)).getText().toString());
        assertEquals("新增：导出笔记\n修正了分享页的页脚。", ((TextView) sheet.findViewById(R.id.sheetNotes)).getText().toString().trim());
        sheet.findViewById(R.id.sheetPage).performClick();
        assertEquals("https://example.org/releases/2-1.1", shadowOf(screen).getNextStartedActivity().getDataString());
        // Updating from the sheet closes it and starts the update, which stops at PERMISSION.
        sheet.findViewById(R.id.sheetUpdate).performClick();
        assertFalse(sheet.isShowing());
        ReleaseServer.await(() -> state().phase == Updater.PERMISSION);

        // A release whose notes are only a heading makes the sheet show its empty-notes text.
        ReleaseServer.serve("/module.json", 200, ReleaseServer.repository("3-1.2", 5, "<h2>1.2</h2>").getBytes("UTF-8"));
        screen.findViewById(R.id.versionAction).performClick();
        settle();
        screen.findViewById(R.id.updateNotes).performClick();
        assertEquals(app.getString(R.string.sheet_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sheetNotes)).getText().toString());
    }

    @Test
    public void automaticUpdatesSwitch() throws Exception {
        ReleaseServer.offer(app, 1, "1.0");
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity screen = controller.get();
        View card = screen.findViewById(R.id.autoCard);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(app.getString(R.string.auto_on), text(screen, R.id.autoText));
        card.performClick();
        assertEquals(app.getString(R.string.auto_off), text(screen, R.id.autoText));
        // The card behaves as a checkable switch: turning it off leaves no pending job, and
        // turning it on schedules one and asks for notification permission.
        assertFalse(card.createAccessibilityNodeInfo().isChecked());
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        card.performClick();
        assertTrue(card.createAccessibilityNodeInfo().isChecked());
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Switching off and on again must not ask a second time, so the last request stays the
        // same object.
        Object asked = shadowOf(screen).getLastRequestedPermission();
        card.performClick();
        card.performClick();
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        // With notifications blocked, resuming shows the on-but-silent text.
        shadowOf(notices).setNotificationsEnabled(false);
        controller.pause().resume();
        assertEquals(app.getString(R.string.auto_on_silent), text(screen, R.id.autoText));
    }

    @Test
    public void backgroundCheckNotifiesOncePerVersion() throws Exception {
        ReleaseServer.offer(app, 2, "1.1");
        List<Notification> posted = runJob();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.update_notice_title, "1.1"), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // After cancelling, the next list holds only new notices, and a second run for the same
        // version posts none.
        notices.cancelAll();
        assertTrue(runJob().isEmpty());

        ReleaseServer.offer(app, 3, "1.2");
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        // While the screen is in the foreground the job posts nothing for 1.2; once it is paused,
        // a notice appears.
        assertTrue(runJob().isEmpty());
        controller.pause();
        Notification notice = runJob().get(0);
        ReleaseServer.offer(app, 1, "1.0");
        // No notice stays active after this run, so a run finding nothing newer withdraws the
        // notice posted just before.
        assertTrue(runJob().isEmpty());

        ReleaseServer.offer(app, 3, "1.2");
        settle();
        // Opening the screen from the notice's first action starts the update straight away, which
        // reaches PERMISSION.
        ActivityController<ConfigActivity> fromNotice = Robolectric.buildActivity(ConfigActivity.class,
                shadowOf(notice.actions[0].actionIntent).getSavedIntent()).setup();
        ReleaseServer.await(() -> state().phase == Updater.PERMISSION);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        fromNotice.pause().resume();
        ReleaseServer.await(() -> ReleaseServer.Installer.committed != null);
        ReleaseServer.Installer.report(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        // The conflict outlives recreating the screen, so the failure is held in updater state
        // rather than in the activity.
        fromNotice.recreate();
        settle();
        assertEquals(app.getString(R.string.update_error_conflict), state().failure);
    }

    @Test
    public void replacedPackageAnnouncesItsVersionOnce() throws Exception {
        // The broadcast must clear pending, post a done notice naming pendingVersion and schedule
        // the update job.
        prefs.edit().putLong("pending", 1).putString("pendingVersion", "1.0").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ReleaseServer.await(() -> !prefs.contains("pending"));
        assertEquals(app.getString(R.string.update_done_title, "1.0"),
                shadowOf(notices).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        open();
        assertEquals(app.getString(R.string.update_done, "1.0"), ShadowToast.getTextOfLatestToast());
        // The first screen opened shows the done toast; a second opening adds none, so the count
        // stays at 1.
        open();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
