/*
 * The app's single screen: a status row for each notes app, the footer settings, export requests,
 * and the updater's version and update cards. It listens to Remote, whose onChanged refreshes the
 * rows on the UI thread, and to Updater, whose changed renders the state and shows the installer's
 * prompt while the screen is in front. Settings go out from the controls through apply to
 * Remote.publishSettings. When the service first binds, load copies the published settings back
 * into the controls with loading set, so nothing is published in return. The static visible flag
 * marks the span from onResume to onPause, and onDestroy removes the listeners that onCreate adds.
 */
package com.jy.notewatermark;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The app's one screen: module status, footer settings, export requests and updates. */
public final class ConfigActivity extends AppCompatActivity implements Remote.Listener, Updater.Listener {
    /**
     * Static, so every instance shares one flag and other code reads it through visible() without
     * an instance. Volatile, so a read on another thread sees the latest write.
     */
    private static volatile boolean visible;
    private Updater updater;
    /** Packages whose scope request waits for an answer. */
    private final Set<String> asking = new HashSet<>();
    /**
     * Remote.bound() as of the last refresh. Settings are loaded only when this goes from false to
     * true.
     */
    private boolean bound;
    /** Set while the controls take the published settings, so that nothing is published back. */
    private boolean loading;
    private RadioGroup modes;
    private TextInputLayout inputLayout;
    private EditText input;
    /** The updater's state on screen. */
    private Updater.State shown;
    /** The running versionName. */
    private String version = "";

    /** Whether the screen is in front, between onResume and onPause. */
    static boolean visible() {
        return visible;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_config);
        modes = findViewById(R.id.shareGroup);
        inputLayout = findViewById(R.id.inputLayout);
        input = findViewById(R.id.watermarkInput);
        // A mode change and every text edit both run apply. During load the loading flag stops
        // them from publishing.
        modes.setOnCheckedChangeListener((group, id) -> apply());
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                apply();
            }
        });
        findViewById(R.id.exportNotes).setOnClickListener(v -> export(NotesApp.NOTES));
        findViewById(R.id.exportPaper).setOnClickListener(v -> export(NotesApp.PAPER));
        findViewById(R.id.versionAction).setOnClickListener(v -> updater.check(true));
        findViewById(R.id.updateNotes).setOnClickListener(v -> sheet());
        findViewById(R.id.autoCard).setOnClickListener(v -> toggleAuto());
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // The listeners are added before check(false), so any change the check reports reaches
        // changed(). The job is scheduled with the updater's auto setting.
        updater = Updater.get(this);
        Remote.init();
        Remote.listen(this);
        updater.listen(this);
        UpdateJob.schedule(this, updater.auto());
        updater.check(false);
        // A re-created screen keeps its intent, whose request was taken when it was first made.
        if (state == null) handle(getIntent());
        // A non-empty version name from takeJust becomes the long update-done toast.
        String just = updater.takeJust();
        if (!just.isEmpty()) Toast.makeText(this, getString(R.string.update_done, just), Toast.LENGTH_LONG).show();
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a re-created screen holds the latest
        // one.
        setIntent(intent);
        handle(intent);
    }

    /** The update notice's action asks for the update. */
    private void handle(Intent intent) {
        if (intent != null && intent.getBooleanExtra("update", false)) updater.update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set first, so listener calls from here on may show the installer prompt.
        // auto() rereads whether notifications are enabled, since that can change while the screen
        // is away.
        visible = true;
        UpdateJob.clear(this);
        updater.resume();
        confirm(updater.state());
        refresh();
        auto();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a prompt that arrives from here on waits for the next
        // onResume.
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Remote.unlisten(this);
        updater.unlisten(this);
        super.onDestroy();
    }

    @Override
    public void onChanged() {
        // Remote may call from another thread. runOnUiThread runs the refresh at once on the UI
        // thread, or posts it from any other thread.
        runOnUiThread(this::refresh);
    }

    @Override
    public void changed(Updater.State state) {
        // The prompt is only started while the screen is in front. Otherwise it stays in the state
        // until onResume calls confirm.
        render(state);
        if (visible) confirm(state);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Updates the auto text once the notification permission has been answered.
        auto();
    }

    /** Shows the system installer's prompt once. */
    private void confirm(Updater.State state) {
        if (state.confirm == null) return;
        startActivity(state.confirm);
        // Started before confirmShown is told, so the state's prompt is shown once.
        updater.confirmShown();
    }

    /** Follows the service: the rows, the export buttons, and the settings once it binds. */
    private void refresh() {
        boolean now = Remote.bound();
        if (now && !bound) load(Remote.remotePreferences());
        bound = now;
        status(NotesApp.NOTES, findViewById(R.id.statusNotes));
        status(NotesApp.PAPER, findViewById(R.id.statusPaper));
        // Export buttons work only while the service is bound.
        findViewById(R.id.exportNotes).setEnabled(now);
        findViewById(R.id.exportPaper).setEnabled(now);
    }

    private boolean installed(String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The checks run in order and the first one that matches wins: missing, inactive, asking,
     * outside the scope, not running, stale, then active. Only the scope and stale branches get a
     * button, and only the active branch gets the active icon.
     */
    private void status(NotesApp app, View row) {
        int text;
        int detail;
        int action = 0;
        Runnable act = null;
        List<String> scope = Remote.scope();
        Remote.Running running = Remote.running(app);
        if (!installed(app.pkg)) {
            text = R.string.status_missing;
            detail = R.string.status_missing_detail;
        } else if (!Remote.bound()) {
            text = R.string.status_inactive;
            detail = R.string.status_inactive_detail;
        } else if (asking.contains(app.pkg)) {
            text = R.string.status_checking;
            detail = R.string.status_checking_detail;
        } else if (scope == null || !scope.contains(app.pkg)) {
            text = R.string.status_scope;
            detail = R.string.status_scope_detail;
            action = R.string.status_ask_scope;
            // The row switches to checking and shows its loading view until the scope answer comes
            // back. Then it is refreshed on the UI thread.
            act = () -> {
                asking.add(app.pkg);
                refresh();
                Remote.requestScope(List.of(app.pkg), () -> runOnUiThread(() -> {
                    asking.remove(app.pkg);
                    refresh();
                }));
            };
        } else if (running == null || !running.any) {
            text = R.string.status_idle;
            detail = R.string.status_idle_detail;
        } else if (running.stale) {
            text = R.string.status_stale;
            detail = R.string.status_stale_detail;
            action = R.string.status_recheck;
            act = this::refresh;
        } else {
            text = R.string.status_active;
            detail = R.string.status_active_detail;
        }
        ((ImageView) row.findViewById(R.id.statusIcon)).setImageResource(
                text == R.string.status_active ? R.drawable.ic_status_active : R.drawable.ic_status_alert);
        ((TextView) row.findViewById(R.id.statusTitle)).setText(app.label);
        ((TextView) row.findViewById(R.id.statusText)).setText(text);
        ((TextView) row.findViewById(R.id.statusDetail)).setText(detail);
        row.findViewById(R.id.statusLoading).setVisibility(asking.contains(app.pkg) ? View.VISIBLE : View.GONE);
        Button button = row.findViewById(R.id.statusAction);
        button.setVisibility(act == null ? View.GONE : View.VISIBLE);
        if (act != null) {
            // Copied into a final local so the click lambda can use it.
            Runnable run = act;
            button.setText(action);
            button.setOnClickListener(v -> run.run());
        }
    }

    /** The controls take the published settings. */
    private void load(SharedPreferences prefs) {
        // setText and check both fire the listeners, and apply is called once more. All of them
        // run with loading set, so the preview and error update but nothing is published. The mode
        // is custom if FooterConfig says custom, else hidden if hidden, else blank.
        FooterConfig config = FooterConfig.from(prefs);
        loading = true;
        input.setText(config.watermarkText);
        modes.check(config.custom() ? R.id.modeCustom : config.hidden() ? R.id.modeHidden : R.id.modeBlank);
        apply();
        loading = false;
    }

    /** Publishes every valid change; custom mode with a blank text publishes nothing. */
    private void apply() {
        // For example, custom mode with "  " gives empty = true, so the error shows and nothing is
        // published. Blank mode publishes ("", true), and hidden mode publishes ("", false)
        // whatever the text.
        boolean custom = modes.getCheckedRadioButtonId() == R.id.modeCustom;
        boolean hidden = modes.getCheckedRadioButtonId() == R.id.modeHidden;
        String text = input.getText().toString();
        inputLayout.setEnabled(custom);
        ((TextView) findViewById(R.id.previewWatermark)).setText(custom ? text : "");
        findViewById(R.id.previewFooter).setVisibility(hidden ? View.GONE : View.VISIBLE);
        boolean empty = custom && text.trim().isEmpty();
        inputLayout.setError(empty ? getString(R.string.mode_custom_empty) : null);
        if (!loading && !empty) Remote.publishSettings(custom ? text : "", !hidden);
    }

    /**
     * The request is published before the launch, so the notes app can find it when it opens. If
     * no launch intent exists, the request stays published and the status says the app could not
     * be opened.
     */
    private void export(NotesApp app) {
        TextView status = findViewById(R.id.exportStatus);
        String label = getString(app.label);
        if (!installed(app.pkg)) {
            status.setText(getString(R.string.export_missing, label));
            return;
        }
        Remote.publishExportRequest(app, System.currentTimeMillis());
        Intent launch = getPackageManager().getLaunchIntentForPackage(app.pkg);
        if (launch == null) {
            status.setText(getString(R.string.export_cannot_open, label));
            return;
        }
        startActivity(launch);
        status.setText(getString(R.string.export_requested, label));
    }

    private TextView text(int id, CharSequence value) {
        TextView view = findViewById(id);
        view.setText(value);
        return view;
    }

    private void render(Updater.State s) {
        shown = s;
        text(R.id.versionTitle, getString(R.string.version_title, version));
        // Order of precedence: checking, then a check error, then a newer release, then latest if
        // a check ever finished, else unchecked.
        text(R.id.versionText, s.checking ? getString(R.string.version_checking)
                : !s.checkError.isEmpty() ? getString(R.string.version_failed)
                : s.newer ? getString(R.string.version_newer, s.release.version)
                : getString(s.checkedAt > 0 ? R.string.version_latest : R.string.version_unchecked));
        String when = s.checkedAt > 0 ? checked(s.checkedAt) : "";
        // With both an error and a check time the detail reads error · time. With only one, that
        // one is shown.
        text(R.id.versionDetail, s.checkError.isEmpty() ? when : when.isEmpty() ? s.checkError : s.checkError + " · " + when);
        findViewById(R.id.versionLoading).setVisibility(s.checking ? View.VISIBLE : View.GONE);
        findViewById(R.id.versionAction).setEnabled(!s.checking);
        findViewById(R.id.updateCard).setVisibility(s.newer ? View.VISIBLE : View.GONE);
        if (s.newer) card(s);
    }

    /** The update card of a newer release. */
    private void card(Updater.State s) {
        text(R.id.updateTitle, getString(R.string.update_available, s.release.version));
        text(R.id.updateMeta, meta(s.release));
        text(R.id.updateDetail, s.release.summary());
        // For example, done 50,000 of total 200,000 gives 25. A total of 0 gives 0 instead of
        // dividing by zero.
        int percent = s.total > 0 ? (int) (s.done * 100 / s.total) : 0;
        // A running phase's text comes first, then the failure, then the note. An empty result
        // hides the status line.
        String status = s.phase == Updater.DOWNLOADING ? getString(R.string.update_downloading, percent)
                : s.phase == Updater.PERMISSION ? getString(R.string.update_permission)
                : s.phase == Updater.INSTALLING ? getString(R.string.update_installing)
                : !s.failure.isEmpty() ? s.failure : s.note;
        text(R.id.updateStatus, status).setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        LinearProgressIndicator progress = findViewById(R.id.updateProgress);
        progress.setVisibility(s.phase == Updater.DOWNLOADING ? View.VISIBLE : View.GONE);
        progress.setProgress(percent);
        Button action = findViewById(R.id.updateAction);
        // Disabled only while installing. Other phases swap the button's text and click action.
        action.setEnabled(s.phase != Updater.INSTALLING);
        if (s.phase == Updater.DOWNLOADING) {
            action.setText(R.string.update_cancel);
            action.setOnClickListener(v -> updater.cancel());
        } else if (s.phase == Updater.PERMISSION) {
            action.setText(R.string.update_allow);
            action.setOnClickListener(v -> {
                Intent settings = updater.permissionIntent();
                // Without a settings intent, resume is called to carry on.
                if (settings != null) startActivity(settings);
                else updater.resume();
            });
        } else {
            action.setText(s.failure.isEmpty() ? R.string.update_now : R.string.update_retry);
            action.setOnClickListener(v -> updater.update());
        }
    }

    private String meta(Release release) {
        return getString(R.string.update_meta, Formatter.formatShortFileSize(this, release.size), date(release.published));
    }

    /**
     * Picks the date pattern from resources: one for the current year, another for other years.
     */
    private String date(long at) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(at);
        boolean thisYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return new SimpleDateFormat(getString(thisYear ? R.string.date_this_year : R.string.date_other_year),
                Locale.getDefault()).format(new Date(at));
    }

    /** When the repository last answered. */
    private String checked(long at) {
        // For example, 150,000 ms ago gives 2 minutes. Under a minute reads as now, earlier today
        // shows the time of day, and anything older shows the date.
        long ago = System.currentTimeMillis() - at;
        if (ago < DateUtils.MINUTE_IN_MILLIS) return getString(R.string.checked_now);
        if (ago < DateUtils.HOUR_IN_MILLIS) return getString(R.string.checked_minutes, (int) (ago / DateUtils.MINUTE_IN_MILLIS));
        if (DateUtils.isToday(at)) return getString(R.string.checked_today, DateFormat.getTimeFormat(this).format(new Date(at)));
        return getString(R.string.checked_day, date(at));
    }

    /** The release's notes, its page and a start of the update. */
    private void sheet() {
        Release release = shown.release;
        if (release == null) return;
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.sheet_release);
        ((TextView) dialog.findViewById(R.id.sheetTitle)).setText(getString(R.string.sheet_title, release.version));
        ((TextView) dialog.findViewById(R.id.sheetMeta)).setText(meta(release));
        String body = release.body();
        ((TextView) dialog.findViewById(R.id.sheetNotes)).setText(body.trim().isEmpty()
                ? getString(R.string.sheet_empty) : Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
        View page = dialog.findViewById(R.id.sheetPage);
        page.setVisibility(release.page.isEmpty() ? View.GONE : View.VISIBLE);
        page.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.page))));
        dialog.findViewById(R.id.sheetUpdate).setOnClickListener(v -> {
            dialog.dismiss();
            updater.update();
        });
        dialog.show();
    }

    private void auto() {
        // The card and its switch are both set to the same value. The text has three cases: off,
        // on, or on without notices when notifications are disabled.
        boolean on = updater.auto();
        ((SwitchItem) findViewById(R.id.autoCard)).setOn(on);
        ((CompoundButton) findViewById(R.id.autoSwitch)).setChecked(on);
        boolean notices = getSystemService(NotificationManager.class).areNotificationsEnabled();
        text(R.id.autoText, getString(!on ? R.string.auto_off : notices ? R.string.auto_on : R.string.auto_on_silent));
    }

    /** Turning automatic checks on asks once for the notification permission. */
    private void toggleAuto() {
        boolean on = !updater.auto();
        updater.setAuto(on);
        // The POST_NOTIFICATIONS runtime permission exists from API 33 (TIRAMISU). markAsked
        // follows the request, so it is only asked for once, and on older versions nothing is
        // marked.
        if (on && updater.askNotifications() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            updater.markAsked();
        }
        auto();
    }
}
