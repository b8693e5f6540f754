package com.jy.notewatermark;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 * The in-app updater. Checks the LSPosed module repository, falling back to GitHub, for a newer
 * release, downloads its APK and hands it to the system installer.
 *
 * <p>The downloaded APK is checked against the running version's package name, version code and
 * signing certificates before it is installed.
 */
final class Updater {
  /**
   * One immutable picture of the updater, handed to listeners. Replaced wholesale rather than
   * mutated piecewise.
   */
  static final class State {
    /** What the repository says is latest, present or absent. */
    final Release release;
    /** Whether that is newer than the running version. */
    final boolean newer;
    /**
     * Whether a check is under way.
     */
    final boolean checking;
    /** When the repository last answered; zero when it never has. */
    final long checkedAt;
    /** Why the last check failed, or empty when it did not. */
    final String checkError;
    /**
     * One of IDLE, DOWNLOADING, PERMISSION or INSTALLING.
     */
    final int phase;
    /**
     * Bytes received of the release's size while downloading; done falls back to zero when the
     * next source starts over.
     */
    final long done;
    final long total;
    /** Why the last installation failed, or empty. */
    final String failure;
    /** Why the last attempt was stopped short, or empty. */
    final String note;
    /** The system's installation prompt, awaiting an Activity to show it. */
    final Intent confirm;

    State(
        Release release,
        boolean newer,
        boolean checking,
        long checkedAt,
        String checkError,
        int phase,
        long done,
        long total,
        String failure,
        String note,
        Intent confirm) {
      this.release = release;
      this.newer = newer;
      this.checking = checking;
      this.checkedAt = checkedAt;
      this.checkError = checkError;
      this.phase = phase;
      this.done = done;
      this.total = total;
      this.failure = failure;
      this.note = note;
      this.confirm = confirm;
    }
  }

  interface Listener {
    void changed(State state);
  }

  /** Nothing is being done; {@link State#release} may still be an update to take. */
  static final int IDLE = 0;
  /** Downloading the APK. */
  static final int DOWNLOADING = 1;
  /** The APK is ready, but installing needs the permission to install unknown apps. */
  static final int PERMISSION = 2;
  /** The system is installing it, or waiting for the user to confirm. */
  static final int INSTALLING = 3;

  /** Action of the broadcast that carries the system installer's outcome to {@link UpdateReceiver}. */
  static final String ACTION_STATUS = "com.jy.notewatermark.action.INSTALL_STATUS";

  /**
   * Shared preferences file holding release, checked, auto, asked, notified, just, pending and
   * pendingVersion.
   */
  static final String PREFS = "update";

  /** How long an upstream check is believed. */
  private static final long FRESH_MS = 60 * 60 * 1000L;

  /** How long to wait before checking again after a failed check. */
  private static final long RETRY_MS = 10 * 60 * 1000L;

  /**
   * Timeouts in milliseconds: 10 seconds to connect, 20 seconds for each read.
   */
  private static final int CONNECT_MS = 10_000;
  private static final int READ_MS = 20_000;

  /** The largest page that is read before giving up. */
  private static final int PAGE_LIMIT = 2 << 20;

  private final Context app;
  private final SharedPreferences prefs;
  /** The running version's code and user agent, read once. */
  private final long installed;

  private final String agent;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Every check, download and install task is serialized through this one thread.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Copy-on-write, so the main thread can iterate while listen() or unlisten() run on another
   * thread.
   */
  private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

  /**
   * These fields are read and written only on the io thread, or in the constructor before its
   * first task runs, so they need no locks. Only cancelled and current are touched from other
   * threads, hence volatile.
   */
  private Release release;
  private long checkedAt;
  private String checkError = "";
  private boolean checking;
  /** Whether the last check ended without an answer. */
  private boolean lastFailed;
  /** When a check was last started, good or bad. */
  private long attemptedAt;

  private int phase;
  private long done;
  private long total;
  private File ready;
  private String failure = "";
  /** Why the last attempt stopped short of a failure, awaiting someone to see it. */
  private String note = "";
  private volatile boolean cancelled;
  private Intent confirm;
  /** The latest snapshot, complete before it is handed out. */
  private volatile State current;
  private static Updater instance;

  /** The one updater the whole process shares. */
  static synchronized Updater get(Context context) {
    if (instance == null) {
      // The application context, so the shared instance holds no Activity.
      instance = new Updater(context.getApplicationContext());
    }
    return instance;
  }

  private Updater(Context context) {
    app = context;
    prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    PackageInfo self = null;
    try {
      self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      /* Cannot happen for one's own package. */
    }
    // With an installed code of zero, any release with a positive code counts as newer.
    installed = self == null ? 0 : versionCode(self);
    agent = "NoteWatermark/" + (self == null ? "" : self.versionName) + " (Android " + Build.VERSION.RELEASE + ")";
    release = Release.fromJson(prefs.getString("release", "{}"));
    checkedAt = prefs.getLong("checked", 0);
    // Set at once, so that state() never returns nothing.
    current = snapshot();

    // Runs before any check or update task, since the executor has one thread and runs tasks in
    // submission order.
    io.execute(
        () -> {
          PackageInstaller installer = app.getPackageManager().getPackageInstaller();
          // Sessions left over from an earlier run are abandoned.
          for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
            try {
              installer.abandonSession(session.getSessionId());
            } catch (RuntimeException ignored) {
              // best effort.
            }
          }
          tidy();
          publish();
        });
  }

  /**
   * Never null, since the constructor sets it; readable from any thread.
   */
  State state() {
    return current;
  }

  /** Delivers the current state at once, and every later one from the main thread. */
  void listen(Listener listener) {
    listeners.addIfAbsent(listener);
    // This first delivery runs on the caller's thread.
    listener.changed(current);
  }

  void unlisten(Listener listener) {
    listeners.remove(listener);
  }

  boolean auto() {
    return prefs.getBoolean("auto", true);
  }

  /** Setting the preference and the job together. */
  void setAuto(boolean value) {
    prefs.edit().putBoolean("auto", value).apply();
    UpdateJob.schedule(app, value);
  }

  /**
   * Whether to ask for the notification permission: only while automatic updates are on, and
   * only once.
   */
  boolean askNotifications() {
    return auto() && !prefs.getBoolean("asked", false);
  }

  void markAsked() {
    prefs.edit().putBoolean("asked", true).apply();
  }

  boolean notified(String version) {
    return version.equals(prefs.getString("notified", ""));
  }

  void markNotified(String version) {
    prefs.edit().putString("notified", version).apply();
  }

  /** The version an update has just installed, if any. Read once. */
  String takeJust() {
    String version = prefs.getString("just", "");
    if (!version.isEmpty()) {
      prefs.edit().remove("just").apply();
    }
    return version;
  }

  /**
   * Whether the pending update is the running version: returns its version and records it for
   * {@link #takeJust()}, or returns empty. The pending record is cleared either way.
   */
  String replaced() {
    long pending = prefs.getLong("pending", -1);
    String version = prefs.getString("pendingVersion", "");
    SharedPreferences.Editor edit = prefs.edit().remove("pending").remove("pendingVersion");
    // The default of -1 never equals installed, which is zero or more. For example, a pending 42
    // and a running version code of 42 mean the update took.
    boolean took = pending == installed && !version.isEmpty();
    if (took) {
      edit.putString("just", version);
    }
    // Stored synchronously before returning.
    edit.commit();
    return took ? version : "";
  }

  /** Re-sends the current state to the listeners. */
  void announce() {
    io.execute(this::publish);
  }

  /** Asks the repository if it is due — or, when {@code force}, regardless. */
  void check(boolean force) {
    io.execute(
        () -> {
          // Unless forced, checks only while automatic updates are on, and only once enough time
          // has passed since the last answer or attempt; less after a failure.
          if (!force
              && (!auto()
                  || System.currentTimeMillis()
                          - Math.max(attemptedAt, checkedAt)
                      < (lastFailed ? RETRY_MS : FRESH_MS))) {
            // For example, after a failed attempt at minute 0, an unforced check at minute 5 stops
            // here (5 < 10) and one at minute 10 goes on; after a success the wait is an hour.
            return;
          }
          fetch();
        });
  }

  /** Always asks the repository, then runs {@code reported}. */
  void checkThen(Runnable reported) {
    io.execute(
        () -> {
          fetch();
          reported.run();
        });
  }

  private void fetch() {
    checking = true;
    publish();
    // Recorded for failures as well as successes, so that check() spaces out retries.
    attemptedAt = System.currentTimeMillis();
    try {
      Release found;
      try {
        // The module's page in the LSPosed repository first, GitHub's latest release otherwise.
        found = Release.parse(text(Release.SOURCE));
      } catch (IOException | JSONException | RuntimeException elsewhere) {
        try {
          found = Release.parseGitHub(text(Release.FALLBACK));
        } catch (IOException | JSONException | RuntimeException ignored) {
          // When both fail, the first failure is reported.
          throw elsewhere;
        }
      }
      if (found == null) {
        // Explained is an IOException, so the catch below shows this message as it is.
        throw new Explained(app.getString(R.string.update_error_none));
      }
      // Messages about an earlier release are cleared only when the tag changes; a recheck of the
      // same release keeps them.
      if (release == null || !release.tag.equals(found.tag)) {
        note = "";
        failure = "";
      }
      release = found;
      checkedAt = System.currentTimeMillis();
      checkError = "";
      lastFailed = false;
      prefs
          .edit()
          .putString("release", found.toJson())
          .putLong("checked", checkedAt)
          .apply();
      tidy();
    } catch (IOException network) {
      // text() has already passed the failure through explain(), so this is a sentence for the
      // user.
      checkError = network.getMessage();
      lastFailed = true;
    } catch (JSONException | RuntimeException incompatible) {
      // An unreadable or unexpected page.
      checkError = app.getString(R.string.update_error_page);
      lastFailed = true;
    }
    checking = false;
    publish();
  }

  /** Whether the repository's latest is newer than the running version, by version code. */
  private boolean newer() {
    return release != null && release.code > installed;
  }

  /** While idle, clears stale messages and deletes downloads that no longer match an offered update. */
  private void tidy() {
    // Only while idle, so an APK or .part file in use by a download or installation is never
    // deleted. Otherwise every file but the offered release's APK goes, leftover .part files
    // included.
    if (phase != IDLE) {
      return;
    }
    if (!newer()) {
      note = "";
      failure = "";
    }
    File[] files = dir().listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (!newer() || !file.equals(apk(release))) {
        file.delete();
      }
    }
  }

  private State snapshot() {
    return new State(
        release,
        newer(),
        checking,
        checkedAt,
        checkError,
        phase,
        done,
        total,
        failure,
        note,
        confirm);
  }

  /** Builds a state complete, as of this moment, and delivers it from the main thread. */
  private void publish() {
    State state = snapshot();
    current = state;
    main.post(
        () -> {
          for (Listener listener : listeners) {
            listener.changed(state);
          }
        });
  }

  /** Downloads and verifies what is offered, then hands it to the system installer. */
  void update() {
    io.execute(
        () -> {
          if (!newer() || phase == DOWNLOADING) {
            return;
          }
          // A stale prompt or a cancel() that arrived while nothing was downloading must not
          // affect this attempt.
          note = "";
          failure = "";
          confirm = null;
          cancelled = false;
          try {
            File apk = apk(release);
            if (!usable(apk, release)) {
              download(release, apk);
            }
            ready = apk;
            // install() may only set PERMISSION and return; resume() continues from there.
            install();
          } catch (IOException failed) {
            phase = IDLE;
            if (cancelled) {
              // A cancellation is reported as a note, not as a failure.
              note = app.getString(R.string.update_cancelled);
            } else {
              failure = failed.getMessage();
            }
          }
          cancelled = false;
          publish();
        });
  }

  /** Stops a download in progress; {@link #update} then returns to idle with a note. */
  void cancel() {
    cancelled = true;
  }

  /** Continues an installation that was waiting for the install permission, once it is granted. */
  void resume() {
    io.execute(
        () -> {
          if (phase != PERMISSION || !canInstall()) {
            return;
          }
          try {
            install();
          } catch (IOException failed) {
            phase = IDLE;
            failure = failed.getMessage();
          }
          publish();
        });
  }

  void confirmShown() {
    io.execute(
        () -> {
          confirm = null;
          publish();
        });
  }

  /** Takes the system installer's outcome as reported to {@link UpdateReceiver}. */
  void status(int status, String message, Intent intent) {
    io.execute(
        () -> {
          // The phase stays INSTALLING; the intent is kept until confirmShown() reports that an
          // Activity has shown it.
          if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            confirm = intent;
            publish();
            return;
          }
          phase = IDLE;
          confirm = null;
          // On any final outcome the pending record is dropped.
          prefs.edit().remove("pending").remove("pendingVersion").apply();
          if (status == PackageInstaller.STATUS_SUCCESS) {
            tidy();
          } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            // Aborted, usually by the user: not a failure.
            note = app.getString(R.string.update_cancelled);
          } else {
            failure = installError(status, message);
          }
          publish();
        });
  }

  /** The settings screen that allows installs from this app, or null when they are allowed. */
  Intent permissionIntent() {
    if (canInstall()) {
      return null;
    }
    return new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + app.getPackageName()));
  }

  private boolean canInstall() {
    return app.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * Needs ready set. Without the install permission it leaves phase PERMISSION and creates no
   * session; otherwise phase stays INSTALLING until status() reports.
   */
  private void install() throws IOException {
    if (!canInstall()) {
      phase = PERMISSION;
      publish();
      return;
    }
    phase = INSTALLING;
    publish();
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    // Any earlier sessions of ours are abandoned first.
    for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
      try {
        installer.abandonSession(session.getSessionId());
      } catch (RuntimeException ignored) {
        // best effort.
      }
    }
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(app.getPackageName());
    params.setSize(ready.length());
    // From API 31 a session can ask to proceed without a prompt; when the system still wants one,
    // status() receives STATUS_PENDING_USER_ACTION with the intent to show.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
    int id;
    try {
      id = installer.createSession(params);
    } catch (IOException | RuntimeException unavailable) {
      throw new Explained(app.getString(R.string.update_error_session));
    }
    try (PackageInstaller.Session session = installer.openSession(id)) {
      try (InputStream from = new FileInputStream(ready);
          OutputStream to = session.openWrite("base.apk", 0, ready.length())) {
        copy(from, to);
        session.fsync(to);
      }
      // Recorded before committing, so that replaced() can tell afterwards whether it took.
      prefs
          .edit()
          .putLong("pending", release.code)
          .putString("pendingVersion", release.version)
          .commit();
      Intent intent =
          new Intent(ACTION_STATUS).setClass(app, UpdateReceiver.class);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      // Mutable from Android 12, so that the installer can add its result to it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags |= PendingIntent.FLAG_MUTABLE;
      }
      PendingIntent result =
          PendingIntent.getBroadcast(app, id, intent, flags);
      session.commit(result.getIntentSender());
    } catch (IOException | RuntimeException rejected) {
      // The session is abandoned on any failure.
      try {
        installer.abandonSession(id);
      } catch (RuntimeException ignored) {
        // best effort.
      }
      // No install stays recorded as pending once its session is abandoned.
      prefs.edit().remove("pending").remove("pendingVersion").apply();
      throw new Explained(app.getString(R.string.update_error_session));
    }
  }

  private String installError(int status, String message) {
    switch (status) {
      case PackageInstaller.STATUS_FAILURE_BLOCKED:
        return app.getString(R.string.update_error_blocked);
      case PackageInstaller.STATUS_FAILURE_INVALID:
        return app.getString(R.string.update_error_invalid);
      case PackageInstaller.STATUS_FAILURE_CONFLICT:
        return app.getString(R.string.update_error_conflict);
      case PackageInstaller.STATUS_FAILURE_STORAGE:
        return app.getString(R.string.update_error_storage);
      case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        return app.getString(R.string.update_error_incompatible);
      default:
        // The installer's own message, when it gave one.
        return message == null || message.isEmpty()
            ? app.getString(R.string.update_error_install)
            : app.getString(R.string.update_error_install_detail, message);
    }
  }

  private File dir() {
    return new File(app.getCacheDir(), "update");
  }

  /** Where the APK of a release is kept. */
  private File apk(Release release) {
    return new File(dir(), "NoteWatermark-" + release.code + ".apk");
  }

  /** A download left from before is used only if it still verifies. */
  private boolean usable(File file, Release release) {
    // The size test is cheaper than parsing the archive and rules out a truncated file before
    // verify() runs.
    if (!file.isFile() || file.length() != release.size) {
      return false;
    }
    try {
      verify(file, release);
      return true;
    } catch (IOException bad) {
      file.delete();
      return false;
    }
  }

  /**
   * Leaves phase DOWNLOADING; update() resets it to IDLE on failure, and install() moves it on
   * after success.
   */
  private void download(Release release, File destination) throws IOException {
    File dir = dir();
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new Explained(app.getString(R.string.update_error_storage));
    }
    // Downloaded under a temporary name and moved into place once complete.
    File part = new File(dir, destination.getName() + ".part");
    phase = DOWNLOADING;
    done = 0;
    total = release.size;
    publish();

    IOException last = null;
    // The primary URL first, then the fallback; an empty entry is skipped.
    for (String source : new String[] {release.url, release.fallback}) {
      if (source.isEmpty()) {
        continue;
      }
      try {
        fetchTo(source, part, release.size);
        // The file reaches its final name only after its byte count matched, so apk(release) never
        // names a partial download; a failed verification then deletes it.
        if (!part.renameTo(destination)) {
          throw new Explained(app.getString(R.string.update_error_storage));
        }
        try {
          verify(destination, release);
        } catch (IOException bad) {
          destination.delete();
          throw bad;
        }
        return;
      } catch (IOException failed) {
        last = failed;
        part.delete();
        if (cancelled) {
          // A cancellation stops here, without trying the next source.
          break;
        }
        // The progress starts over for the next source.
        done = 0;
        publish();
      }
    }
    // last is null only when both sources were empty.
    throw last != null ? last : new Explained(app.getString(R.string.update_error_none));
  }

  private void fetchTo(String url, File destination, long expected) throws IOException {
    HttpURLConnection connection = null;
    try {
      connection = open(url);
      try (InputStream from = connection.getInputStream();
          OutputStream to = new FileOutputStream(destination)) {
        byte[] buffer = new byte[32 << 10];
        long received = 0;
        long reported = 0;
        int n;
        while ((n = from.read(buffer)) != -1) {
          // Checked once per read, so a cancel takes effect after at most one more buffer of up to
          // 32 KiB (32 << 10 = 32,768 bytes).
          if (cancelled) {
            throw new InterruptedIOException();
          }
          received += n;
          // Checked before writing, so an oversized response never grows the file past the
          // release's size.
          if (received > expected) {
            // More than the release's size.
            throw new Explained(app.getString(R.string.update_error_mismatch));
          }
          to.write(buffer, 0, n);
          // Progress is published at most every 120 ms, and always at the end.
          long now = System.currentTimeMillis();
          // reported starts at zero, so the first chunk always publishes; received == expected
          // forces the final count even inside the 120 ms window.
          if (now - reported >= 120 || received == expected) {
            done = received;
            publish();
            reported = now;
          }
        }
        // Reached at end of stream: a short body, such as a connection closed early, is rejected
        // here rather than at verification.
        if (received != expected) {
          throw new Explained(app.getString(R.string.update_error_incomplete));
        }
      }
    } catch (IOException e) {
      throw explain(e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private String text(String url) throws IOException {
    for (int tried = 0; ; tried++) {
      HttpURLConnection connection = null;
      try {
        connection = open(url);
        try (InputStream from = connection.getInputStream()) {
          ByteArrayOutputStream page = new ByteArrayOutputStream();
          byte[] buffer = new byte[8 << 10];
          int n;
          while ((n = from.read(buffer)) != -1) {
            page.write(buffer, 0, n);
            // PAGE_LIMIT is 2 << 20 = 2,097,152 bytes; checked after each write, so at most one 8
            // KiB buffer past it is held.
            if (page.size() > PAGE_LIMIT) {
              throw new Explained(app.getString(R.string.update_error_page));
            }
          }
          return page.toString("UTF-8");
        }
      } catch (IOException failed) {
        IOException e = explain(failed);
        // A 4xx answer is not retried; anything else is tried once more.
        boolean again =
            tried == 0 && !(failed instanceof Status && ((Status) failed).code / 100 == 4);
        if (!again) {
          throw e;
        }
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }
  }

  /** Opens a connection and fails on any status outside 2xx. */
  private HttpURLConnection open(String url) throws IOException {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(CONNECT_MS);
    connection.setReadTimeout(READ_MS);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("User-Agent", agent);
    int code;
    try {
      code = connection.getResponseCode();
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    }
    if (code / 100 != 2) {
      connection.disconnect();
      throw new Status(code);
    }
    return connection;
  }

  /** Turns a platform exception into the sentence the user reads. */
  private IOException explain(IOException e) {
    if (e instanceof Explained) {
      return e;
    }
    int message;
    // SocketTimeoutException is itself an InterruptedIOException, so it is excluded here to reach
    // the timeout message below. Any other interruption, or any failure once cancel() has been
    // called, reads as a cancellation.
    if (cancelled || (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))) {
      message = R.string.update_cancelled;
    } else if (e instanceof Status) {
      return new Explained(
          app.getString(R.string.update_error_http, ((Status) e).code));
    } else if (e instanceof UnknownHostException) {
      message = R.string.update_error_offline;
    } else if (e instanceof SocketTimeoutException) {
      message = R.string.update_error_timeout;
    } else if (e instanceof SSLException) {
      message = R.string.update_error_ssl;
    } else {
      // The exception's own message is kept only when it contains CJK characters.
      String own = e.getMessage();
      if (own != null && own.codePoints().anyMatch(cp -> cp >= 0x2E80)) {
        return new Explained(own);
      }
      message = R.string.update_error_network;
    }
    return new Explained(app.getString(message));
  }

  private void verify(File apk, Release release) throws IOException {
    PackageManager manager = app.getPackageManager();
    // Signing certificates of both the downloaded APK and the running app.
    int flags =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    PackageInfo candidate = manager.getPackageArchiveInfo(apk.getPath(), flags);
    if (candidate == null
        || !app.getPackageName().equals(candidate.packageName)) {
      // Null when the file is not a readable APK.
      throw new Explained(app.getString(R.string.update_error_not_ours));
    }
    if (versionCode(candidate) != release.code) {
      throw new Explained(app.getString(R.string.update_error_mismatch));
    }
    try {
      // Compared as sets of encoded certificates, so order does not matter and the download must
      // have exactly the running app's signers.
      if (!signers(manager.getPackageInfo(app.getPackageName(), flags))
          .equals(signers(candidate))) {
        throw new Explained(app.getString(R.string.update_error_signature));
      }
    } catch (PackageManager.NameNotFoundException cannotHappen) {
      throw new Explained(app.getString(R.string.update_error_signature));
    }
  }

  private static Set<String> signers(PackageInfo info) {
    Signature[] signatures =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? info.signingInfo == null
                ? null
                : info.signingInfo.getApkContentsSigners()
            : info.signatures;
    Set<String> set = new HashSet<>();
    if (signatures != null) {
      for (Signature signature : signatures) {
        set.add(signature.toCharsString());
      }
    }
    return set;
  }

  /**
   * Before API 28 only the int versionCode exists; from 28 the long code also carries the major
   * version.
   */
  private static long versionCode(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? info.getLongVersionCode()
        : info.versionCode;
  }

  private static void copy(InputStream from, OutputStream to) throws IOException {
    byte[] buffer = new byte[64 << 10];
    int n;
    while ((n = from.read(buffer)) != -1) {
      to.write(buffer, 0, n);
    }
  }

  /** A failure whose message is meant to be shown to the user as it is. */
  private static final class Explained extends IOException {
    Explained(String message) {
      super(message);
    }
  }

  private static final class Status extends IOException {

    final int code;

    Status(int code) {
      super("HTTP " + code);
      this.code = code;
    }
  }
}
