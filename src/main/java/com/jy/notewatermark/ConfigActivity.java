package com.jy.notewatermark;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** The app's one screen: module status, footer settings, export requests and updates. */
public final class ConfigActivity extends AppCompatActivity implements Remote.Listener, Updater.Listener {
    private static volatile boolean visible;
    private Updater updater;

    /** Whether the screen is in front, between onResume and onPause. */
    static boolean visible() {
        return visible;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_config);
        updater = Updater.get(this);
        Remote.init();
        Remote.listen(this);
        updater.listen(this);
        UpdateJob.schedule(this, updater.auto());
        updater.check(false);
        handle(getIntent());
        String just = updater.takeJust();
        if (!just.isEmpty()) Toast.makeText(this, getString(R.string.update_done, just), Toast.LENGTH_LONG).show();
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
        runOnUiThread(() -> {
        });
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
}
