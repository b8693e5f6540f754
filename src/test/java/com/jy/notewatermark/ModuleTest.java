/*
 * Loads Main into a LocalFramework scoped to the notes package, then calls the hooked renderer,
 * share page and activity methods through framework.call. Each check covers what those methods
 * draw, return, evaluate or write for the settings most recently published through Remote. The
 * setup order is fixed: add the scope, load the modules, load the package, which must report
 * success, initialise Remote, then bind.
 */
package com.jy.notewatermark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nearme.note.activity.edit.ShareWebPreviewActivity;
import com.nearme.note.activity.edit.SimpleStyleRenderer;
import com.nearme.note.activity.edit.SimpleStyleRenderer.AspectRatio;
import com.nearme.note.activity.edit.SimpleStyleRenderer.PageArgs;

import host.LocalFramework;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The hook side, as the local framework loads Main into a notes app. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalFramework framework;

    @Before
    public void load() throws Exception {
        framework = new LocalFramework(app);
        framework.addScope(NotesApp.NOTES.pkg);
        framework.loadModules();
        assertTrue(framework.loadPackage(NotesApp.NOTES.pkg, getClass().getClassLoader()));
        Remote.init();
        framework.bind();
    }

    /**
     * Matches by name alone, ignoring parameter types, and fails with the name if no declared
     * method has it.
     */
    static Method method(Class<?> owner, String name) {
        for (Method method : owner.getDeclaredMethods()) if (method.getName().equals(name)) return method;
        throw new AssertionError(name);
    }

    /** Records the text drawn on it. */
    static final class Recording extends Canvas {
        final List<String> texts = new ArrayList<>();

        Recording() {
            super(Bitmap.createBitmap(1080, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /**
     * Calls drawWatermark on a new renderer with this canvas, 0f, 1080f and the recorder's name,
     * and returns the texts in the order they were drawn.
     */
    private List<String> footer(String recorder) throws Throwable {
        Recording canvas = new Recording();
        framework.call(method(SimpleStyleRenderer.class, "drawWatermark"), new SimpleStyleRenderer(app),
                canvas, 0f, 1080f, recorder);
        return canvas.texts;
    }

    /**
     * Custom text draws the text plus a recorder line; a blank recorder name such as " " drops
     * that line. With empty text nothing is drawn, whether the space is kept or hidden.
     */
    @Test
    public void onlyCustomModeDrawsAFooter() throws Throwable {
        Remote.publishSettings("我的水印", true);
        assertEquals(List.of("我的水印", "记录人：小明"), footer("小明"));
        assertEquals(List.of("我的水印"), footer(" "));
        Remote.publishSettings("", true);
        assertEquals(List.of(), footer("小明"));
        Remote.publishSettings("", false);
        assertEquals(List.of(), footer("小明"));
    }

    private int height(boolean watermark, AspectRatio ratio) throws Throwable {
        return (Integer) framework.call(method(SimpleStyleRenderer.class, "calculatePageHeightPx"),
                new SimpleStyleRenderer(app), new PageArgs("t", watermark), ratio, 600, 1000);
    }

    /**
     * Keeping the space leaves a flowing page at 1106. Hidden mode removes 74, giving 1032, the
     * same height as a flowing page without a footer. Fixed-ratio pages ignore the mode: with the
     * 600 argument, 3:4 gives 600 × 4 / 3 = 800 and 1:1 gives 600.
     */
    @Test
    public void hiddenModeTrimsOnlyFlowingPagesWithAFooter() throws Throwable {
        Remote.publishSettings("", true);
        assertEquals(1106, height(true, AspectRatio.FLOWING));
        Remote.publishSettings("", false);
        assertEquals(1106 - 74, height(true, AspectRatio.FLOWING));
        assertEquals(1032, height(false, AspectRatio.FLOWING));
        assertEquals(800, height(true, AspectRatio.RATIO_3_4));
        assertEquals(600, height(true, AspectRatio.RATIO_1_1));
    }

    @Test
    public void sharePageGetsTheScriptOfTheMode() throws Throwable {
        ShareWebPreviewActivity page = Robolectric.setupActivity(ShareWebPreviewActivity.class);
        // The WebView is the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Remote.publishSettings("", false);
        framework.call(Activity.class.getDeclaredMethod("onResume"), page);
        // Idling runs the work the hook posts, so the last evaluated script reflects hidden mode.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("mode:\"hidden\"") && script.contains(".share-watermark{display:none!important}"));
        Remote.publishSettings("自定义", true);
        // No second onResume: publishing new settings and letting one second pass is enough for
        // the page to get the new script. Keeping the space gives a visibility rule rather than
        // display:none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("mode:\"custom\",text:\"自定义\"") && script.contains("brand-mark{display:none"));
        Remote.publishSettings("", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(".share-watermark{visibility:hidden!important}"));
    }

    @Test
    public void exportRequestWritesEveryNoteOnce() throws Throwable {
        File photo = new File(app.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Builds a database under the same name, table and columns that ExportKit reads. Note a,
        // with time 2, holds an image and a reference to b; note b, with time 1, holds plain text.
        SQLiteDatabase db = app.openOrCreateDatabase(ExportKit.DATABASE, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE " + ExportKit.TABLE + " (" + ExportKit.ID + " TEXT, " + ExportKit.TITLE + " TEXT, "
                + ExportKit.BODY + " TEXT, " + ExportKit.TIME + " INTEGER)");
        db.execSQL("INSERT INTO " + ExportKit.TABLE + " VALUES ('a', '购物', ?, 2), ('b', '旅行', ?, 1)", new Object[]{
                "{\"type\":\"doc\",\"content\":[{\"type\":\"image\",\"attrs\":{\"src\":\"" + photo + "\"}},"
                        + "{\"type\":\"paragraph\",\"content\":[{\"type\":\"noteReferenceText\",\"attrs\":{\"noteId\":\"b\",\"title\":\"旅行\"}}]}]}",
                "{\"type\":\"doc\",\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"海边\"}]}]}"});
        db.close();
        Activity notes = Robolectric.setupActivity(Activity.class);
        Method resume = Activity.class.getDeclaredMethod("onResume");
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The request for the other package is ignored; the next request, numbered 2 for the
        // loaded notes package, is the one that runs.
        Remote.publishExportRequest(NotesApp.PAPER, 1);
        framework.call(resume, notes);
        Remote.publishExportRequest(NotesApp.NOTES, 2);
        framework.call(resume, notes);
        // The export runs on its own thread, so this polls for its toast for up to 500 × 10 ms
        // while draining the main looper.
        for (int i = 0; ShadowToast.getLatestToast() == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A third resume with request 2 still stored must not export again; the short wait gives a
        // wrongly started export time to show a toast.
        framework.call(resume, notes);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ShadowToast.shownToastCount());
        File[] folders = download.listFiles();
        assertEquals(1, folders.length);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已导出 2 条笔记到 " + folders[0]));
        String html = new String(Files.readAllBytes(new File(folders[0], "index.html").toPath()), "UTF-8");
        assertTrue(html, html.contains("<h2>购物</h2>") && html.contains("<section id=\"note-b\">") && html.contains("海边")
                && html.contains("<img src=\"images/1-photo.png\"") && html.contains("<a class=\"ref\" href=\"#note-b\">旅行</a>"));
        // The copied image keeps all 3 bytes written to photo.png.
        assertEquals(3, new File(folders[0], "images/1-photo.png").length());
    }
}
