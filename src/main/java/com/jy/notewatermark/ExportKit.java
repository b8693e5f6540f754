/*
 * Reads every row of the notes table into memory, newest first, then writes all of them as one
 * HTML page into a new folder under the shared Download directory. The note ids gathered during
 * the read decide which note references the resolver turns into in-page links. The resolver's
 * image callback copies each referenced file into the images subfolder and points the page at the
 * copy. The database is closed before any folder is made, and the whole page is built in memory
 * before the single write.
 */
package com.jy.notewatermark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Exports the notes app's notes, from inside its process, to one index.html with an images folder in
 * a new folder under Download.
 */
final class ExportKit {
    /** The notes app's own database, which is outside code: its file, table and columns. */
    static final String DATABASE = "nearme_note.db";
    static final String TABLE = "rich_notes";
    static final String ID = "local_id";
    static final String TITLE = "title";
    static final String BODY = "raw_text";
    static final String TIME = "update_time";

    /**
     * What the caller reports: how many notes were written and the folder holding index.html and
     * images.
     */
    static final class Result {
        final int notes;
        final File folder;

        Result(int notes, File folder) {
            this.notes = notes;
            this.folder = folder;
        }
    }

    private ExportKit() {
    }

    /** For text; attributes also need their double quotes escaped. */
    static String escape(String text) {
        // The & is replaced first, so the ampersands of the entities added after it are not
        // escaped again: "<b>&" becomes "&lt;b&gt;&amp;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Does blocking database and file work on the calling thread, which is why Main calls it from
     * a worker thread. Creating the folders or writing the page throws IOException.
     */
    static Result export(Context context) throws IOException {
        List<String[]> notes = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // The path comes from the given context, so this is that app's own database. The ifnull
        // wrappers return null titles and bodies as empty strings. Try-with-resources closes the
        // cursor, then the database, even if reading fails.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query(TABLE, new String[]{ID, "ifnull(" + TITLE + ", '')", "ifnull(" + BODY + ", '')", TIME}, null, null, null, null, TIME + " DESC")) {
            // One formatter, in the device locale, serves every row; the time column is read as
            // milliseconds since the epoch.
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Only ids collected here can become links, so a reference to a note outside this
                // export stays unlinked.
                ids.add(id);
                // Row layout used by the writing loop: 0 id, 1 title, 2 raw body, 3 formatted
                // time.
                notes.add(new String[]{id, cursor.getString(1), cursor.getString(2),
                        date.format(new Date(cursor.getLong(3)))});
            }
        }
        // The folder is made only after the read succeeds, so a failed read leaves nothing under
        // Download.
        File folder = folder();
        File images = new File(folder, "images");
        // The parent was just created empty, so false here means the creation failed.
        if (!images.mkdirs()) throw new IOException("无法创建 " + images);
        Tiptap.Resolver resolver = new Tiptap.Resolver() {
            // Shared by every copy in this export. The prefix keeps same-named files apart: two
            // photo.png files become 1-photo.png and 2-photo.png.
            private int copied;

            @Override
            public String image(Map<String, Object> attrs) {
                Object src = attrs.get("src");
                File file = src instanceof String ? new File((String) src) : null;
                // A missing or non-String src, or a path that is not an existing regular file,
                // yields null.
                if (file == null || !file.isFile()) return null;
                File copy = new File(images, ++copied + "-" + file.getName());
                try {
                    // Without options, Files.copy will not overwrite an existing target; the
                    // counter keeps targets distinct. A failed copy drops only that image.
                    Files.copy(file.toPath(), copy.toPath());
                    return "images/" + copy.getName();
                } catch (IOException error) {
                    return null;
                }
            }

            @Override
            public String note(Map<String, Object> attrs) {
                Object id = attrs.get("noteId");
                // The anchor matches the section id written below. An id that is not a String
                // equal to an exported id yields null.
                return ids.contains(id) ? "#note-" + id : null;
            }
        };
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"zh\"><head><meta charset=\"utf-8\">"
                + "<title>笔记导出</title><style>img{max-width:100%}section{margin-bottom:3em}"
                + ".time{color:#888}</style></head>\n<body>\n");
        for (String[] note : notes) {
            String body;
            // If Tiptap.toHtml throws IllegalArgumentException, the body is kept as its raw text,
            // escaped, inside a pre block.
            try {
                body = Tiptap.toHtml(note[2], resolver);
            } catch (IllegalArgumentException unreadable) {
                body = "<pre>" + escape(note[2]) + "</pre>\n";
            }
            // The id sits inside a double-quoted attribute, so it goes through Tiptap.attribute
            // rather than escape. An empty title gets a fixed placeholder heading.
            html.append("<section id=\"note-").append(Tiptap.attribute(note[0])).append("\">\n<h2>")
                    .append(escape(note[1].isEmpty() ? "无标题" : note[1])).append("</h2>\n<p class=\"time\">")
                    .append(note[3]).append("</p>\n").append(body).append("</section>\n");
        }
        html.append("</body></html>\n");
        // UTF-8 bytes, matching the charset declared in the head.
        Files.write(new File(folder, "index.html").toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
        return new Result(notes.size(), folder);
    }

    /** A new folder under Download, named for the time of the export. */
    private static File folder() throws IOException {
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Locale.ROOT keeps the name's digits the same whatever the device language.
        String name = "笔记导出-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File folder = new File(download, name);
        // If the name is taken, suffixes -2, -3 and so on are tried until a free one is found, so
        // an earlier export from the same second is not reused.
        for (int n = 2; folder.exists(); n++) folder = new File(download, name + "-" + n);
        if (!folder.mkdirs()) throw new IOException("无法创建 " + folder);
        return folder;
    }
}
