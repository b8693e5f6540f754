/*
 * Runs inside each hooked app. When either notes package loads, it installs PaperShare's hooks and
 * a resume hook that checks for a pending export. The instance is kept in a static field so that
 * log and readConfig, which hook code calls statically, can reach the framework. An export request
 * is a number plus a target package in the module's remote preferences. The app compares that
 * number with the last one it stored in its own preferences, records the new one, exports on a
 * worker thread and shows the result as a toast on the main thread.
 */
package com.jy.notewatermark;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;

/** The module's entry, named in META-INF/xposed/java_init.list. */
public final class Main extends XposedModule {
    /** The notes app's own preferences, which remember the last export request handled. */
    private static final String HANDLED = "note_watermark";
    /**
     * Null until the framework builds the module; until then log drops messages and readConfig
     * returns the defaults.
     */
    private static volatile Main module;

    public Main(XposedInterface framework) {
        super(framework);
        module = this;
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        String pkg = param.getPackageName();
        if (!pkg.equals(NotesApp.NOTES.pkg) && !pkg.equals(NotesApp.PAPER.pkg)) return;
        PaperShare.install(framework, param.getClassLoader());
        hookExport(pkg);
    }

    static void log(String message) {
        Main current = module;
        if (current != null) current.framework.log(message);
    }

    /** The remote preferences do not depend on the context, which may be null. */
    static FooterConfig readConfig(Context context) {
        Main current = module;
        try {
            // Any failure to read the remote preferences falls back to the defaults: no text,
            // space kept.
            return FooterConfig.from(current == null ? null : current.framework.getRemotePreferences(Remote.GROUP));
        } catch (Throwable error) {
            log("could not read the settings: " + error);
            return FooterConfig.from(null);
        }
    }

    /** An export request for this package, newer than the last handled, runs once the app resumes. */
    private void hookExport(String pkg) {
        try {
            // Hooking the base onResume reaches every activity, because Android requires each
            // override to call super.
            Method resume = Activity.class.getDeclaredMethod("onResume");
            framework.hook(resume).setId("export").intercept(new XposedInterface.Hooker() {
                @Override
                public Object intercept(XposedInterface.Chain chain) throws Throwable {
                    // The original onResume runs first, and its result is returned unchanged on
                    // every path.
                    Object result = chain.proceed();
                    Activity activity = (Activity) chain.getThisObject();
                    SharedPreferences remote = framework.getRemotePreferences(Remote.GROUP);
                    long request = remote.getLong("export_request", 0);
                    SharedPreferences handled = activity.getSharedPreferences(HANDLED, Context.MODE_PRIVATE);
                    // A request for the other package is skipped without being recorded. Numbers
                    // must grow: with 1 recorded, request 2 runs once, and later resumes see 2 <=
                    // 2 and skip it.
                    if (!pkg.equals(remote.getString("export_target", "")) || request <= handled.getLong("export_request", 0)) {
                        return result;
                    }
                    // commit writes synchronously before the export starts, so a resume during a
                    // running export does not start a second one.
                    handled.edit().putLong("export_request", request).commit();
                    // The application context outlives the activity, which may be gone by the time
                    // the toast is posted.
                    export(activity.getApplicationContext());
                    return result;
                }
            });
        } catch (Throwable error) {
            log("could not hook the export: " + error);
        }
    }

    private static void export(Context context) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String message;
            try {
                ExportKit.Result result = ExportKit.export(context);
                message = "已导出 " + result.notes + " 条笔记到 " + result.folder;
            } catch (Throwable error) {
                log("export failed: " + error);
                message = "导出失败：" + error.getMessage();
            }
            String text = message;
            main.post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        }, "note-export").start();
    }
}
