/*
 * Tracks the single bound libxposed service and notifies registered listeners whenever it binds or
 * dies. Every query or publish method first copies the volatile field into a local variable, so a
 * concurrent death cannot null it mid-call. When unbound, these methods return null or do nothing,
 * and any Throwable from the service is swallowed the same way. Settings and export requests are
 * written into the service's remote preferences under the "footer" group.
 */
package com.jy.notewatermark;

import android.content.SharedPreferences;

import io.github.libxposed.service.HookedTarget;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class Remote {
    interface Listener {
        void onChanged();
    }

    static final String GROUP = "footer";

    /**
     * Copy-on-write means changed() iterates over a snapshot, so listeners can add or remove
     * themselves during a notification.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile XposedService service;
    private static boolean registered;

    private Remote() {}

    /**
     * Registers at most once; on failure the flag is reset so a later call can retry.
     */
    static synchronized void init() {
        if (registered) return;
        registered = true;
        try {
            XposedServiceHelper.registerListener(new XposedServiceHelper.OnServiceListener() {
                @Override
                public void onServiceBind(XposedService value) {
                    service = value;
                    changed();
                }

                @Override
                public void onServiceDied(XposedService value) {
                    // Only clears the field if the dead service is the current one, so a newer
                    // binding is not dropped.
                    if (service == value) service = null;
                    changed();
                }
            });
        } catch (Throwable e) {
            registered = false;
        }
    }

    static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    static void unlisten(Listener listener) {
        LISTENERS.remove(listener);
    }

    private static void changed() {
        for (Listener listener : LISTENERS) listener.onChanged();
    }

    static boolean bound() {
        return service != null;
    }

    /**
     * A null result means the scope is unknown, which is distinct from the empty list returned by
     * none().
     */
    static List<String> scope() {
        XposedService current = service;
        if (current == null) return null;
        try {
            return current.getScope();
        } catch (Throwable e) {
            return null;
        }
    }

    static List<String> none() {
        return Collections.emptyList();
    }

    /**
     * Needs service API 102 or later, otherwise returns null. A process matches when its name
     * equals the pkg value or starts with it plus ":", so "a.b" and "a.b:x" match but "a.b.c" does
     * not. stale is set if any matching target is not up to date.
     */
    static Running running(NotesApp app) {
        XposedService current = service;
        if (current == null) return null;
        try {
            if (current.getApiVersion() < 102) return null;
            boolean any = false;
            boolean stale = false;
            for (HookedTarget target : current.getRunningTargets()) {
                String process = target.getProcessName();
                if (!process.equals(app.pkg) && !process.startsWith(app.pkg + ":")) continue;
                any = true;
                stale |= target.getState() != HookedTarget.State.UP_TO_DATE;
            }
            return new Running(any, stale);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * done runs whether the request is approved or fails, but never runs if the service is unbound
     * or the call throws.
     */
    static void requestScope(List<String> packages, Runnable done) {
        XposedService current = service;
        if (current == null) return;
        try {
            current.requestScope(new ArrayList<>(packages), new XposedService.OnScopeEventListener() {
                @Override
                public void onScopeRequestApproved(List<String> approved) {
                    done.run();
                }

                @Override
                public void onScopeRequestFailed(String message) {
                    done.run();
                }
            });
        } catch (Throwable ignored) {
        }
    }

    static void publishSettings(String text, boolean keepBlankSpace) {
        XposedService current = service;
        if (current == null) return;
        try {
            // apply() commits asynchronously, so the edit is not confirmed when this returns.
            current.getRemotePreferences(GROUP).edit().putString("watermark_text", text).putBoolean("keep_blank_space", keepBlankSpace).apply();
        } catch (Throwable ignored) {
        }
    }

    static void publishExportRequest(NotesApp app, long request) {
        XposedService current = service;
        if (current == null) return;
        try {
            current.getRemotePreferences(GROUP).edit().putString("export_target", app.pkg).putLong("export_request", request).apply();
        } catch (Throwable ignored) {
        }
    }

    static SharedPreferences remotePreferences() {
        XposedService current = service;
        if (current == null) return null;
        try {
            return current.getRemotePreferences(GROUP);
        } catch (Throwable e) {
            return null;
        }
    }

    static final class Running {
        final boolean any;
        final boolean stale;

        Running(boolean any, boolean stale) {
            this.any = any;
            this.stale = stale;
        }
    }
}
