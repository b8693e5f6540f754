/*
 * Robolectric run of the app's screen from start to finish. It serves release code 2 through
 * ReleaseServer, installs both notes apps with launcher activities and binds the local framework
 * with only the notes app in scope. It then prints the screen's texts, sets a custom footer, asks
 * for an export and saves the laid-out content as a PNG. Next it runs the background update job
 * twice while the screen is paused, takes an update through the install permission to a committed
 * installer session, and plays a process restart at code 2 before reopening the screen.
 * ReleaseServer.await runs the main looper between steps, so each step sees the work the previous
 * one posted.
 */
package com.jy.notewatermark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.LocalFramework;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: plays the device with the local framework bound and both notes apps installed,
 * opens the screen and prints its texts, sets a custom footer, asks for an export, prints the
 * remote preferences and saves the screen as target/screen.png. Run: mvn test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ReleaseServer.Installer.class)
public class AppExample {
    /** Installs a notes app with a launcher activity, as the device has it. */
    static void install(String pkg) {
        // The shadow package manager gets an activity and an ACTION_MAIN plus CATEGORY_LAUNCHER
        // filter for it, which is what the platform's getLaunchIntentForPackage looks for when the
        // screen's export opens the app.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Depth-first walk. A view that is not VISIBLE returns before any recursion, so a hidden group
     * hides its whole subtree, and only non-empty texts are printed.
     */
    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * A hidden view reads as "", so printouts match what a user sees. The cast means only
     * TextViews may be passed.
     */
    static String line(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The release is offered before the screen exists, so the check that onCreate starts finds
        // the repository page and the APK already served.
        ReleaseServer.start();
        ReleaseServer.offer(app, 2, "1.1");
        LocalFramework framework = new LocalFramework(app);
        for (NotesApp notes : NotesApp.ALL) install(notes.pkg);
        // Only the notes app is put in scope before binding, which lets the two status rows end up
        // on different branches of the screen's status checks.
        framework.addScope(NotesApp.NOTES.pkg);
        framework.bind();
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        Updater updater = Updater.get(app);
        // Waits for the first check to end: it is no longer checking and has a check time.
        ReleaseServer.await(() -> !updater.state().checking && updater.state().checkedAt > 0);
        print(controller.get().findViewById(R.id.scroll));
        ConfigActivity activity = controller.get();
        // The radio click and the text change each run the screen's apply, which publishes the
        // custom footer. The export click then publishes a request and starts the app's launcher
        // activity.
        activity.findViewById(R.id.modeCustom).performClick();
        ((TextView) activity.findViewById(R.id.watermarkInput)).setText("我的水印");
        activity.findViewById(R.id.exportNotes).performClick();
        System.out.println("export: " + ((TextView) activity.findViewById(R.id.exportStatus)).getText());
        // Prints what the clicks above wrote to the remote preferences group.
        System.out.println("remote preferences: " + framework.getRemotePreferences(Remote.GROUP).getAll());
        // Moves the main looper's clock two seconds ahead so that delayed posted work runs before
        // the capture.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View content = controller.get().findViewById(R.id.content);
        // An exact width of 1080 px with an unspecified height lets the content take its full
        // length instead of being cut to the window.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        // Ends any drawable state transitions so that the bitmap shows final states.
        content.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap starts in the surface color, since the content view is drawn alone and
        // without the window's background.
        bitmap.eraseColor(app.getColor(R.color.surface));
        content.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());

        // Pausing clears the screen's visible flag, so both job runs happen as if no screen were
        // in front.
        controller.pause();
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        for (int run = 1; run <= 2; run++) {
            UpdateJob job = Robolectric.setupService(UpdateJob.class);
            // A null JobParameters is passed. The shadow records jobFinished, which the wait below
            // checks.
            job.onStartJob(null);
            ReleaseServer.await(() -> shadowOf(job).getIsJobFinished());
            System.out.println("background check " + run + ": " + shadowOf(notices).getAllNotifications().size() + " notice(s)");
            // Cancelling after each run makes the next count hold only the notices of that run.
            notices.cancelAll();
        }
        // onResume clears the job's notices and resumes the updater.
        controller.resume();
        View status = activity.findViewById(R.id.updateStatus);
        // A one-element array is a mutable holder the lambda can write. A line is printed only
        // when the status text differs from the last one printed.
        String[] last = {""};
        updater.listen(state -> {
            if (!line(status).equals(last[0])) System.out.println("update: " + (last[0] = line(status)));
        });
        // With no phase running, the update button calls updater.update().
        activity.findViewById(R.id.updateAction).performClick();
        // Robolectric's package manager does not allow package installs by default, so the update
        // stops in the PERMISSION phase.
        ReleaseServer.await(() -> updater.state().phase == Updater.PERMISSION);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, pause and resume go through onResume, whose updater.resume()
        // carries the update on to the installer.
        controller.pause().resume();
        // The Installer shadow only keeps the status receiver on commit, so the run waits for it
        // to be set.
        ReleaseServer.await(() -> ReleaseServer.Installer.committed != null);
        System.out.println("installer session committed: " + app.getPackageManager().getPackageInstaller().getMySessions().size());

        // The system replaces the package; the new process hears MY_PACKAGE_REPLACED, then the installer's status.
        controller.pause().stop().destroy();
        // Sets the installed package to code 2, version 1.1, as the replaced package would read.
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.setLongVersionCode(2);
        self.versionName = "1.1";
        // Clears the Updater singleton and the screen's visible flag, as a new process would have
        // them.
        ReleaseServer.restart();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        // Reports success with no confirmation intent through the kept receiver, then idles the
        // looper.
        ReleaseServer.Installer.report(PackageInstaller.STATUS_SUCCESS, null);
        // The updater is done once its "pending" key is gone from Updater.PREFS.
        ReleaseServer.await(() -> !app.getSharedPreferences(Updater.PREFS, 0).contains("pending"));
        System.out.println("installer: success; failure shown: \"" + Updater.get(app).state().failure + "\"");
        for (Notification notice : shadowOf(notices).getAllNotifications()) {
            System.out.println("notice: " + notice.extras.getString(Notification.EXTRA_TITLE));
        }
        // A fresh screen's onCreate shows the long toast when takeJust returns a version. Its
        // version title now reads the versionName set above.
        ConfigActivity reopened = Robolectric.setupActivity(ConfigActivity.class);
        System.out.println("after the update: " + ShadowToast.getTextOfLatestToast() + "; "
                + line(reopened.findViewById(R.id.versionTitle)) + " " + line(reopened.findViewById(R.id.versionText)));
    }
}
