/*
 * Drives ConfigActivity under Robolectric against a LocalFramework, and checks what the screen
 * shows and what it publishes to the module's remote preferences. Before the screen is set up, the
 * release server is restarted, the framework loads its modules, only the notes package is
 * installed through AppExample, and the framework is bound. Calls that change the framework, such
 * as die, bind, moduleUpdated or answerScopeRequest, are followed by a looper idle or a
 * pause-resume so the screen can react before its text is read.
 */
package com.jy.notewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import host.LocalFramework;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Module status, footer settings and export requests, through the screen with the framework bound. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalFramework framework;
    private ActivityController<ConfigActivity> screen;

    @Before
    public void start() throws Exception {
        ReleaseServer.restart();
        framework = new LocalFramework(app);
        framework.loadModules();
        AppExample.install(NotesApp.NOTES.pkg);
        framework.bind();
        screen = Robolectric.buildActivity(ConfigActivity.class).setup();
    }

    /**
     * Each status row reuses the same child ids, so a view is looked up inside its row.
     */
    private String row(int row, int view) {
        return ((TextView) screen.get().findViewById(row).findViewById(view)).getText().toString();
    }

    /**
     * Pause then resume makes the screen run its onResume refresh again.
     */
    private void resume() {
        screen.pause().resume();
    }

    @Test
    public void statusRowsFollowTheFramework() {
        // The paper app is not installed, so its row reads missing; the notes row starts by asking
        // for scope.
        assertEquals(app.getString(R.string.status_missing), row(R.id.statusPaper, R.id.statusText));
        assertEquals(app.getString(R.string.app_notes), row(R.id.statusNotes, R.id.statusTitle));
        assertEquals(app.getString(R.string.status_scope), row(R.id.statusNotes, R.id.statusText));
        // The action asks for scope and shows checking with a spinner until the framework answers.
        screen.get().findViewById(R.id.statusNotes).findViewById(R.id.statusAction).performClick();
        assertEquals(app.getString(R.string.status_checking), row(R.id.statusNotes, R.id.statusText));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.statusNotes).findViewById(R.id.statusLoading).getVisibility());
        framework.answerScopeRequest(true);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.status_idle), row(R.id.statusNotes, R.id.statusText));
        // Loading the package and resuming turns the row active. After moduleUpdated it reads
        // stale, and the action becomes recheck.
        framework.loadPackage(NotesApp.NOTES.pkg, getClass().getClassLoader());
        resume();
        assertEquals(app.getString(R.string.status_active), row(R.id.statusNotes, R.id.statusText));
        framework.moduleUpdated();
        resume();
        assertEquals(app.getString(R.string.status_stale), row(R.id.statusNotes, R.id.statusText));
        assertEquals(app.getString(R.string.status_recheck), row(R.id.statusNotes, R.id.statusAction));
        framework.loadPackage(NotesApp.NOTES.pkg, getClass().getClassLoader());
        // Recheck after a fresh load shows active again without a resume.
        screen.get().findViewById(R.id.statusNotes).findViewById(R.id.statusAction).performClick();
        assertEquals(app.getString(R.string.status_active), row(R.id.statusNotes, R.id.statusText));
        // Once the framework dies, the row reads inactive and the export button is disabled.
        framework.die();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(app.getString(R.string.status_inactive), row(R.id.statusNotes, R.id.statusText));
        assertFalse(screen.get().findViewById(R.id.exportNotes).isEnabled());
    }

    @Test
    public void footerSettingsArePublishedAndReadBack() {
        ConfigActivity activity = screen.get();
        TextView input = activity.findViewById(R.id.watermarkInput);
        // Custom mode with empty text shows an error and publishes nothing.
        activity.findViewById(R.id.modeCustom).performClick();
        assertEquals(app.getString(R.string.mode_custom_empty), ((TextInputLayout) activity.findViewById(R.id.inputLayout)).getError());
        assertEquals("", framework.getRemotePreferences(Remote.GROUP).getString("watermark_text", ""));
        // Typing publishes at once, as Main.readConfig sees the text, and updates the preview.
        input.setText("我的水印");
        assertEquals("我的水印", ((TextView) activity.findViewById(R.id.previewWatermark)).getText().toString());
        FooterConfig config = Main.readConfig(null);
        assertTrue(config.custom() && config.watermarkText.equals("我的水印"));
        // Hidden mode is published and the preview footer disappears.
        activity.findViewById(R.id.modeHidden).performClick();
        assertTrue(Main.readConfig(null).hidden());
        assertEquals(View.GONE, activity.findViewById(R.id.previewFooter).getVisibility());

        framework.die();
        // Text written while unbound is read back after bind and moves the screen to custom mode
        // with that text.
        framework.getRemotePreferences(Remote.GROUP).edit().putString("watermark_text", "旧文字").commit();
        framework.bind();
        shadowOf(app.getMainLooper()).idle();
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.modeCustom)).isChecked());
        assertEquals("旧文字", input.getText().toString());
    }

    @Test
    public void exportAsksTheAppAndOpensIt() {
        ConfigActivity activity = screen.get();
        // The paper app is missing, so the status says so and no activity starts.
        activity.findViewById(R.id.exportPaper).performClick();
        assertEquals(app.getString(R.string.export_missing, app.getString(R.string.app_paper)),
                ((TextView) activity.findViewById(R.id.exportStatus)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // For the installed notes app, the screen opens the app and publishes its package as the
        // target along with a positive request number.
        activity.findViewById(R.id.exportNotes).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotesApp.NOTES.pkg, started.getComponent().getPackageName());
        assertEquals(NotesApp.NOTES.pkg, framework.getRemotePreferences(Remote.GROUP).getString("export_target", ""));
        assertTrue(framework.getRemotePreferences(Remote.GROUP).getLong("export_request", 0) > 0);
        assertEquals(app.getString(R.string.export_requested, app.getString(R.string.app_notes)),
                ((TextView) activity.findViewById(R.id.exportStatus)).getText().toString());
    }
}
