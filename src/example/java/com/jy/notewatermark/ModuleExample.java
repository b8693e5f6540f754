/*
 * Robolectric run of the module's side, inside the notes app. After the local framework loads the
 * modules for the notes package, methods of the notes app's classes are called through
 * framework.call. It draws the footer into a 360 by 120 bitmap saved as target/footer.png and
 * compares page heights with the footer blank and with it hidden. It prints the script the share
 * preview page evaluated. Last, it fills a notes table with two notes, publishes an export
 * request, waits for the export's toast and prints the index.html found at the path the toast
 * names.
 */
package com.jy.notewatermark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nearme.note.activity.edit.ShareWebPreviewActivity;
import com.nearme.note.activity.edit.SimpleStyleRenderer;

import host.LocalFramework;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The module's start: plays the framework and a notes app. Run: mvn test -Dtest=ModuleExample
 * (-Dfooter.text=... sets the custom footer).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleExample {
    @Test
    public void run() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        LocalFramework framework = new LocalFramework(app);
        // Order of setup: scope first, then the modules, then the notes package loaded with this
        // test's class loader. Remote is initialised before the bind.
        framework.addScope(NotesApp.NOTES.pkg);
        framework.loadModules();
        framework.loadPackage(NotesApp.NOTES.pkg, getClass().getClassLoader());
        Remote.init();
        framework.bind();
        SimpleStyleRenderer renderer = new SimpleStyleRenderer(app);
        Method draw = null;
        Method height = null;
        // Both methods are found by name among the declared methods. If a name had overloads, the
        // last one returned would be kept.
        for (Method method : SimpleStyleRenderer.class.getDeclaredMethods()) {
            if (method.getName().equals("drawWatermark")) draw = method;
            if (method.getName().equals("calculatePageHeightPx")) height = method;
        }

        // The -Dfooter.text property replaces the default footer text.
        String text = System.getProperty("footer.text", "我的自定义水印");
        // The second argument is whether the footer is shown, as in the screen's apply. Here it is
        // a custom text with the footer shown.
        Remote.publishSettings(text, true);
        Bitmap footer = Bitmap.createBitmap(360, 120, Bitmap.Config.ARGB_8888);
        footer.eraseColor(Color.WHITE);
        framework.call(draw, renderer, new Canvas(footer), 0f, 360f, "小明");
        File png = new File("target/footer.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            footer.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("custom footer \"" + text + "\" drawn with its recorder: " + png.getAbsolutePath());

        SimpleStyleRenderer.PageArgs args = new SimpleStyleRenderer.PageArgs("购物清单", true);
        Remote.publishSettings("", true);
        // The same page arguments are measured twice, once with a blank but shown footer and once
        // with the footer hidden. Printing both shows how hiding changes the height.
        Object kept = framework.call(height, renderer, args, SimpleStyleRenderer.AspectRatio.FLOWING, 1080, 1500);
        Remote.publishSettings("", false);
        Object hidden = framework.call(height, renderer, args, SimpleStyleRenderer.AspectRatio.FLOWING, 1080, 1500);
        System.out.println("page height, blank footer: " + kept + " px; hidden footer: " + hidden + " px");

        ShareWebPreviewActivity page = Robolectric.setupActivity(ShareWebPreviewActivity.class);
        // setupActivity already resumed the page directly. This second onResume goes through
        // framework.call.
        framework.call(Activity.class.getDeclaredMethod("onResume"), page);
        shadowOf(Looper.getMainLooper()).idle();
        // Reaches the WebView as the first child of the first child of the content frame, so it
        // depends on that page's view tree.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("share page script (hidden): " + shadowOf(web).getLastEvaluatedJavascript());

        SQLiteDatabase db = app.openOrCreateDatabase(ExportKit.DATABASE, Context.MODE_PRIVATE, null);
        // The table uses ExportKit's names for the database, table and columns. Each row is id,
        // title, JSON body and time.
        db.execSQL("CREATE TABLE " + ExportKit.TABLE + " (" + ExportKit.ID + " TEXT, " + ExportKit.TITLE + " TEXT, "
                + ExportKit.BODY + " TEXT, " + ExportKit.TIME + " INTEGER)");
        String[][] notes = {
                {"n1", "购物清单", "{\"type\":\"doc\",\"content\":[{\"type\":\"taskList\",\"content\":[{\"type\":\"taskItem\",\"attrs\":{\"checked\":true},\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"牛奶\"}]}]}]},{\"type\":\"paragraph\",\"content\":[{\"type\":\"noteReferenceText\",\"attrs\":{\"noteId\":\"n2\",\"title\":\"周末计划\"}}]}]}"},
                {"n2", "周末计划", "{\"type\":\"doc\",\"content\":[{\"type\":\"heading\",\"attrs\":{\"level\":2},\"content\":[{\"type\":\"text\",\"text\":\"爬山\",\"marks\":[{\"type\":\"bold\"}]}]}]}"}};
        for (String[] note : notes) {
            // Values are bound as arguments, so the JSON bodies with their quotes need no
            // escaping.
            db.execSQL("INSERT INTO " + ExportKit.TABLE + " VALUES (?, ?, ?, ?)", new Object[]{note[0], note[1], note[2], System.currentTimeMillis()});
            System.out.println("note given: " + note[1] + " " + note[2]);
        }
        db.close();
        // The request is published before an activity resumes through the framework. The loop
        // below then waits for the export's toast.
        Remote.publishExportRequest(NotesApp.NOTES, System.currentTimeMillis());
        framework.call(Activity.class.getDeclaredMethod("onResume"), Robolectric.setupActivity(Activity.class));
        // Waits up to 500 rounds of 10 ms, about five seconds, idling the main looper each time.
        for (int i = 0; ShadowToast.getLatestToast() == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String told = ShadowToast.getTextOfLatestToast();
        System.out.println("export: " + told);
        // Takes everything from the first '/' of the toast as the export folder, so the toast must
        // end in an absolute path.
        File index = new File(told.substring(told.indexOf('/')), "index.html");
        System.out.println(new String(java.nio.file.Files.readAllBytes(index.toPath()), "UTF-8"));
    }
}
