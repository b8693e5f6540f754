/*
 * Models one published update and builds it from either of two feeds. The first is a repository
 * JSON holding a list of releases, from which the entry with the highest numeric code wins. The
 * second is a single GitHub latest-release JSON. Both paths drop drafts and prereleases, require a
 * "<number>-<version>" tag, and take only the first .apk asset, which needs an accepted URL and a
 * positive size. GitHub Markdown notes are converted to simple HTML, while repository notes
 * already arrive as HTML. summary() and body() derive display text from the notes, and
 * toJson()/fromJson() let a parsed release be stored as text and restored.
 */
package com.jy.notewatermark;

import android.text.Html;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Release {
    static final String SOURCE = System.getProperty("update.source", "https://modules.lsposed.org/module/com.jy.notewatermark.json");
    static final String FALLBACK = System.getProperty("update.fallback", "https://api.github.com/repos/Xposed-Modules-Repo/com.jy.notewatermark/releases/latest");

    /**
     * The tag must match as a whole, so "12-1.4.0" gives code 12 and version "1.4.0", while "v1.4"
     * is rejected.
     */
    private static final Pattern TAG = Pattern.compile("(\\d+)-(.+)");
    private static final Pattern HEADING = Pattern.compile("<h3[^>]*>(.*?)</h3>", Pattern.DOTALL);
    private static final Pattern PARAGRAPH = Pattern.compile("<p[^>]*>(.*?)</p>", Pattern.DOTALL);

    final String tag;
    final String version;
    final long code;
    final String notes;
    final String page;
    final long published;
    final String url;
    final String fallback;
    final long size;

    private Release(String tag, String version, long code, String notes, String page, long published, String url, String fallback, long size) {
        this.tag = tag;
        this.version = version;
        this.code = code;
        this.notes = notes;
        this.page = page;
        this.published = published;
        this.url = url;
        this.fallback = fallback;
        this.size = size;
    }

    /**
     * Returns null when the list is absent or holds no acceptable entry. Because the comparison is
     * strict, the earlier of two equal codes is kept. A non-object element makes getJSONObject
     * throw.
     */
    static Release parse(String body) throws JSONException {
        JSONArray list = new JSONObject(body).optJSONArray("releases");
        Release newest = null;
        for (int i = 0; list != null && i < list.length(); i++) {
            Release release = fromRepository(list.getJSONObject(i));
            if (release != null && (newest == null || release.code > newest.code)) newest = release;
        }
        return newest;
    }

    static Release parseGitHub(String body) throws JSONException {
        JSONObject release = new JSONObject(body);
        Matcher tag = TAG.matcher(release.optString("tag_name"));
        JSONArray assets = release.optJSONArray("assets");
        // Only the first .apk asset is examined; if its URL or size fails, the whole release is
        // rejected rather than trying later assets.
        if (!tag.matches() || release.optBoolean("draft") || release.optBoolean("prerelease")) return null;
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset == null || !asset.optString("name").endsWith(".apk")) continue;
            String url = asset.optString("browser_download_url");
            if (!https(url) || asset.optLong("size") <= 0) return null;
            // The isNull check turns a missing or null body into empty text before the Markdown
            // conversion. This path never sets a fallback URL.
            return new Release(release.optString("tag_name"), tag.group(2), Long.parseLong(tag.group(1)),
                    markdown(release.isNull("body") ? "" : release.optString("body")), release.optString("html_url"), time(release.optString("published_at")),
                    url, "", asset.optLong("size"));
        }
        return null;
    }

    /**
     * Handles a small Markdown subset: "#" headings, "- " or "* " bullets, and paragraphs built by
     * joining consecutive plain lines with spaces. Blank lines, bullets and headings flush any
     * pending paragraph first. Any non-bullet line, including a blank one, closes an open list.
     */
    static String markdown(String body) {
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        boolean list = false;
        for (String line : body.split("\r?\n")) {
            String text = line.trim();
            boolean bullet = text.startsWith("- ") || text.startsWith("* ");
            if ((text.isEmpty() || bullet || text.startsWith("#")) && paragraph.length() > 0) {
                html.append("<p>").append(inline(paragraph.toString())).append("</p>\n");
                paragraph.setLength(0);
            }
            if (list && !bullet) {
                html.append("</ul>\n");
                list = false;
            }
            if (text.isEmpty()) continue;
            if (bullet) {
                if (!list) html.append("<ul>\n");
                html.append("<li>").append(inline(text.substring(2).trim())).append("</li>\n");
                list = true;
            } else if (text.startsWith("#")) {
                int level = 0;
                while (level < text.length() && text.charAt(level) == '#') level++;
                // "## Fixes" counts two hashes and becomes "<h2>Fixes</h2>"; seven hashes are
                // clamped to h6.
                level = Math.min(Math.max(level, 1), 6);
                html.append("<h").append(level).append('>').append(inline(text.replaceFirst("^#+\\s*", ""))).append("</h").append(level).append(">\n");
            } else {
                if (paragraph.length() > 0) paragraph.append(' ');
                paragraph.append(text);
            }
        }
        if (paragraph.length() > 0) html.append("<p>").append(inline(paragraph.toString())).append("</p>\n");
        if (list) html.append("</ul>\n");
        return html.toString().trim();
    }

    /**
     * Escaping has to run before the tag substitutions, or the inserted <strong> and <code> tags
     * would be escaped too. For example, "**a<b**" becomes "<strong>a&lt;b</strong>".
     */
    private static String inline(String text) {
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>")
                .replaceAll("`([^`]+)`", "<code>$1</code>");
    }

    private static Release fromRepository(JSONObject value) {
        if (value.optBoolean("isDraft") || value.optBoolean("isPrerelease")) return null;
        Matcher tag = TAG.matcher(value.optString("tagName"));
        if (!tag.matches()) return null;
        JSONArray assets = value.optJSONArray("releaseAssets");
        for (int i = 0; assets != null && i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset == null || !asset.optString("name").endsWith(".apk")) continue;
            String url = asset.optString("downloadUrl");
            String fallback = asset.optString("originalDownloadUrl");
            // If the primary URL is not accepted, the original URL is used instead. The fallback
            // field is then kept only when it is acceptable and differs from the chosen URL,
            // otherwise it is left empty.
            if (!https(url)) url = fallback;
            if (!https(url) || asset.optLong("size") <= 0) return null;
            return new Release(value.optString("tagName"), tag.group(2), Long.parseLong(tag.group(1)),
                    value.optString("descriptionHTML"), value.optString("url"), time(value.optString("publishedAt")), url,
                    https(fallback) && !fallback.equals(url) ? fallback : "", asset.optLong("size"));
        }
        return null;
    }

    /**
     * Accepts https URLs, and plain http only on the loopback address with a port.
     */
    private static boolean https(String value) {
        return value != null && (value.startsWith("https://") || value.startsWith("http://127.0.0.1:"));
    }

    /**
     * Returns epoch milliseconds for a UTC "...T..Z" timestamp without fractional seconds.
     * Unparsable or null input yields 0.
     */
    private static long time(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * Joins the plain text of every h3 heading that contains a full-width colon, so "A：x" and
     * "B：y" give "A：x · B：y". If no heading qualifies, it falls back to the first paragraph's
     * text, and otherwise returns empty text.
     */
    String summary() {
        StringBuilder value = new StringBuilder();
        Matcher heading = HEADING.matcher(notes);
        while (heading.find()) {
            String text = plain(heading.group(1));
            if (!text.isEmpty() && text.contains("：")) {
                if (value.length() > 0) value.append(" · ");
                value.append(text);
            }
        }
        if (value.length() > 0) return value.toString();
        Matcher paragraph = PARAGRAPH.matcher(notes);
        if (paragraph.find()) return plain(paragraph.group(1));
        return "";
    }

    private static String plain(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim();
    }

    /**
     * Strips one leading h2 heading and the whitespace around it. Since "." here does not cross
     * newlines, the heading must sit on a single line.
     */
    String body() {
        return notes.replaceFirst("^\\s*<h2[^>]*>.*?</h2>\\s*", "");
    }

    String toJson() {
        try {
            return new JSONObject().put("tag", tag).put("version", version).put("code", code)
                    .put("notes", notes).put("page", page).put("published", published)
                    .put("url", url).put("fallback", fallback).put("size", size).toString();
        } catch (JSONException e) {
            // Empty text signals that serialisation failed.
            return "";
        }
    }

    /**
     * tag, version, code, url and size are required; any of them missing, or malformed input,
     * gives null. The other fields default to empty text or 0.
     */
    static Release fromJson(String body) {
        try {
            JSONObject v = new JSONObject(body);
            return new Release(v.getString("tag"), v.getString("version"), v.getLong("code"), v.optString("notes"),
                    v.optString("page"), v.optLong("published"), v.getString("url"), v.optString("fallback"), v.getLong("size"));
        } catch (JSONException e) {
            return null;
        }
    }
}
