package com.jy.notewatermark;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The release server on this machine that the starts and tests point the updater at (update.source):
 * it answers each path with what it was given and counts the requests. Also plays the device's part
 * of an update: what the system would read from the downloaded APK, and a restart of the process.
 */
final class ReleaseServer {
    static final Map<String, Object[]> REPLIES = new ConcurrentHashMap<>();
    static final Map<String, AtomicInteger> HITS = new ConcurrentHashMap<>();
    /** A pause after each 8 KiB of a body, so that a download can be stopped midway. */
    static volatile int slowMs;

    private ReleaseServer() {
    }

    /** One server for the JVM, kept where every Robolectric sandbox finds it; each start answers from its own sandbox. */
    static synchronized void start() throws IOException {
        REPLIES.clear();
        HITS.clear();
        slowMs = 0;
        Installer.committed = null;
        HttpServer server = (HttpServer) System.getProperties().get(ReleaseServer.class.getName());
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(Release.SOURCE).getPort()), 0);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            System.getProperties().put(ReleaseServer.class.getName(), server);
        } else {
            server.removeContext("/");
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            HITS.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            Object[] reply = REPLIES.getOrDefault(path, new Object[]{404, new byte[0]});
            byte[] body = (byte[]) reply[1];
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < body.length; at += 8192) {
                    out.write(body, at, Math.min(8192, body.length - at));
                    out.flush();
                    Thread.sleep(slowMs);
                }
            } catch (InterruptedException | IOException gone) {
                exchange.close();
            }
        });
    }

    static void serve(String path, int status, byte[] body) {
        REPLIES.put(path, new Object[]{status, body});
    }

    static int hits(String path) {
        AtomicInteger count = HITS.get(path);
        return count == null ? 0 : count.get();
    }

    static String url(String path) throws IOException {
        return "http://127.0.0.1:" + new URL(Release.SOURCE).getPort() + path;
    }

    /** The repository page offering release tag with an APK of size bytes at /app.apk. */
    static String repository(String tag, long size, String notes) throws Exception {
        JSONObject asset = new JSONObject().put("name", "app.apk").put("downloadUrl", url("/app.apk")).put("size", size);
        JSONObject release = new JSONObject().put("tagName", tag).put("descriptionHTML", notes)
                .put("url", "https://example.org/releases/" + tag).put("publishedAt", "2026-12-01T08:00:00Z")
                .put("releaseAssets", new JSONArray().put(asset));
        return new JSONObject().put("releases", new JSONArray().put(release)).toString();
    }

    /**
     * Offers release code-version with an APK that the system reads as this package at that code, and
     * serves the repository page for it.
     */
    static byte[] offer(Context context, long code, String version) throws Exception {
        byte[] apk = new byte[200_000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        serve("/app.apk", 200, apk);
        serve("/module.json", 200, repository(code + "-" + version, apk.length,
                "<h2>" + version + "</h2><h3>新增：导出笔记</h3><p>修正了分享页的页脚。</p>").getBytes("UTF-8"));
        reads(context, code, context.getPackageName());
        return apk;
    }

    /** What the system reads from the downloaded APK of release code. */
    static PackageInfo reads(Context context, long code, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(code);
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(
                new File(context.getCacheDir(), "update/NoteWatermark-" + code + ".apk").getPath(), info);
        return info;
    }

    /** The process starts again: no screen is in front, and the next Updater.get builds a new updater. */
    static void restart() throws Exception {
        Field instance = Updater.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field visible = ConfigActivity.class.getDeclaredField("visible");
        visible.setAccessible(true);
        visible.set(null, false);
    }

    /**
     * The system installer: holds a committed session's status receiver until the host's part
     * reports the outcome (Robolectric's own session reports at once, without a status).
     */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        static volatile IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }

        static void report(int status, Intent confirm) throws Exception {
            committed.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until done holds, for up to ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
