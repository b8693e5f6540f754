package com.jy.notewatermark;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The app's one screen: module status, footer settings, export requests and updates. */
public final class ConfigActivity extends AppCompatActivity implements Remote.Listener, Updater.Listener {
    private static volatile boolean visible;
    private Updater updater;
    /** Packages whose scope request waits for an answer. */
    private final Set<String> asking = new HashSet<>();
    private boolean bound;
    /** Set while the controls take the published settings, so that nothing is published back. */
    private boolean loading;
    private RadioGroup modes;
    private TextInputLayout inputLayout;
    private EditText input;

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
        updater = Updater.get(this);
        Remote.init();
        Remote.listen(this);
        updater.listen(this);
        UpdateJob.schedule(this, updater.auto());
        updater.check(false);
        handle(getIntent());
        String just = updater.takeJust();
        if (!just.isEmpty()) Toast.makeText(this, getString(R.string.update_done, just), Toast.LENGTH_LONG).show();
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
        visible = true;
        UpdateJob.clear(this);
        updater.resume();
        confirm(updater.state());
        refresh();
    }

    @Override
    protected void onPause() {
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
        runOnUiThread(this::refresh);
    }

    @Override
    public void changed(Updater.State state) {
        if (visible) confirm(state);
    }

    /** Shows the system installer's prompt once. */
    private void confirm(Updater.State state) {
        if (state.confirm == null) return;
        startActivity(state.confirm);
        updater.confirmShown();
    }

    /** Follows the service: the rows, the export buttons, and the settings once it binds. */
    private void refresh() {
        boolean now = Remote.bound();
        if (now && !bound) load(Remote.remotePreferences());
        bound = now;
        status(NotesApp.NOTES, findViewById(R.id.statusNotes));
        status(NotesApp.PAPER, findViewById(R.id.statusPaper));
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
            Runnable run = act;
            button.setText(action);
            button.setOnClickListener(v -> run.run());
        }
    }

    /** The controls take the published settings. */
    private void load(SharedPreferences prefs) {
        FooterConfig config = FooterConfig.from(prefs);
        loading = true;
        input.setText(config.watermarkText);
        modes.check(config.custom() ? R.id.modeCustom : config.hidden() ? R.id.modeHidden : R.id.modeBlank);
        apply();
        loading = false;
    }

    /** Publishes every valid change; custom mode with a blank text publishes nothing. */
    private void apply() {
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
}
